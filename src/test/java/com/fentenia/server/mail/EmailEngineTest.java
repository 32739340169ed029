/*
 * Runs the mail engine against a local mail server. Each test gets a fresh customer id, a mailbox
 * created for that customer and a config setting mail.port to 3110. Mails go in over SMTP through
 * send, the engine runs either scheduled in the background or directly through checkMail, and the
 * results are read back from the database. sql reads them once and waitFor polls them. tearDown
 * calls restoreHome after each test.
 */
package com.fentenia.server.mail;

import static com.fentenia.server.TicketTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.common.server.Dao;
import com.fentenia.data.Customer;
import com.fentenia.data.MailBox;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.web.server.RemoteServiceBase;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The mail engine against GreenMail (scripts/mail.sh: SMTP 3025, POP3 3110 on 127.0.0.1). */
public class EmailEngineTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own customer id and its own
     * tickets.
     */
    private long customer = Dao.nextID();
    private String mailBox;

    @Before
    public void setUp() throws Exception {
        useConfig("mail.port=3110\n");
        Customer c = new Customer();
        c.setUrlTail("i12desk" + customer);
        // The address of this mailbox is the recipient of every mail that send delivers.
        MailBox box = RemoteServiceBase.createEmailAccountForCustomer(c);
        mailBox = box.getEmail();
        // The mailbox is stored for the customer so the engine checks it for that customer's mail.
        DaoManager.getInstance().getEmailDao(customer).addEmail(box);
    }

    @After
    public void tearDown() {
        restoreHome();
    }

    /** Mails the customer's mailbox over SMTP a text with the attachment jam.log. */
    private void send(String from, String subject) throws Exception {
        Properties smtp = new Properties();
        smtp.setProperty("mail.smtp.host", "127.0.0.1");
        smtp.setProperty("mail.smtp.port", "3025");
        MimeMessage message = new MimeMessage(Session.getInstance(smtp));
        message.setFrom(new InternetAddress(from));
        message.setRecipients(Message.RecipientType.TO, mailBox);
        message.setSubject(subject);
        MimeMultipart parts = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("It jams");
        parts.addBodyPart(text);
        // Giving the second part a file name makes it the attachment, jam.log with the text
        // "paper".
        MimeBodyPart file = new MimeBodyPart();
        file.setText("paper");
        file.setFileName("jam.log");
        parts.addBodyPart(file);
        message.setContent(parts);
        Transport.send(message);
    }

    /** The rows (of one column), joined by commas. */
    private static String sql(String query, Object... values) throws Exception {
        // With no rows the join gives "", which the tests treat as "no ticket".
        return String.join(",", rows(query, values));
    }

    private String waitForTicket(String subject) throws Exception {
        // If several tickets carry the subject, their ids come back comma-joined, so comparing the
        // result with a single id asserts that there is exactly one.
        return waitFor("SELECT ID_C FROM fm_ticket WHERE CUSTOMER_ID_C=? AND SUBJECT_C=?", customer, subject);
    }

    /** The query's rows once there are any (the engine works in the background), else "" after 10 s. */
    private static String waitFor(String query, Object... values) throws Exception {
        // The loop returns at the first non-empty result. A query expected to stay empty would
        // wait the full 100 tries, so checks for no rows use sql directly.
        for (int i = 0; i < 100; i++) {
            String ids = sql(query, values);
            if (!ids.isEmpty()) return ids;
            Thread.sleep(100);
        }
        return "";
    }

    @Test
    public void mailToACustomersMailboxBecomesOneTicketOfItsSender() throws Exception {
        User ann = new User();
        ann.setName("ann");
        ann.setRole(3);
        ann.setEmails("ann.i12@example.com");
        // The stored user is kept because its id is compared with the ticket's user.
        ann = DaoManager.getInstance().getUserDao(customer).addUser(ann, null);
        send("Ann Lee <ann.i12@example.com>", "printer");
        // The check is only scheduled, so the ticket is polled for.
        EmailEngine.getInstance().scheduleCheckMail(customer);
        String ticket = waitForTicket("printer");
        // The ticket belongs to ann, found through the bare address inside the From header with
        // its display name.
        assertEquals(String.valueOf(ann.getId()), sql("SELECT USER_id_C FROM fm_ticket WHERE ID_C=?", ticket));
        // The attachment row is polled too, since it may be written after the ticket.
        assertEquals("jam.log", waitFor("SELECT DISPLAY_NAME_C FROM fm_ticket_attach WHERE ticket_id_c=?", ticket));
        // the next check takes the next mail only
        send("ann.i12@example.com", "toner");
        EmailEngine.getInstance().scheduleCheckMail(customer);
        assertFalse(waitForTicket("toner").isEmpty());
        // The printer subject still yields one id, so the second check did not turn the first mail
        // into another ticket.
        assertEquals(ticket, waitForTicket("printer"));
    }

    @Test
    public void anUnknownSenderBecomesOneEndUserNotValidatedAndIsMailedRequestReceived() throws Exception {
        // Notification rules are set up so that the engine mails the sender once a request is
        // received.
        DaoManager.getInstance().getCustomerDao().initNotificationRule(customer);
        // This SMTP row points the engine's outgoing mail at the local server, where readMail can
        // fetch it.
        exec("INSERT INTO fm_smtp_t (ID_C, CUSTOMER_ID_C, server_c, port_c, from_c) VALUES (1,?,'127.0.0.1',3025,'desk-b24@example.com')", customer);
        // The customer id in the address keeps the sender's mailbox apart from those of other
        // tests.
        String address = "bob-b24-" + customer + "@example.com";
        send("Bob Unknown <" + address + ">", "one");
        send(address, "two");
        // checkMail runs here in the caller's thread, so the following queries read without
        // polling.
        EmailEngine.getInstance().checkMail(customer);
        // The new user is named after the bare address, takes "Bob Unknown" from the first From
        // header as its display name, and has role 3 with validated 0.
        String bob = sql("SELECT id_c FROM user_t WHERE customer_id_c=? AND name_c=? AND role_c=3 AND validated_c=0 AND display_name_c=?",
            customer, address, "Bob Unknown");
        // Both tickets point to one user: a second user for the bare address of mail two would
        // make bob two ids and fail these comparisons.
        assertEquals(bob + "," + bob, sql("SELECT USER_id_C FROM fm_ticket WHERE CUSTOMER_ID_C=?", customer));
        assertEquals(bob, sql("SELECT user_id_c FROM fm_user_email WHERE customer_id_c=? AND email_c=?", customer, address));
        List<String> subjects = new ArrayList<String>();
        // readMail fetches what was delivered to the sender, and the expected subjects are
        // "[Ticket #id]" followed by each ticket's subject, for one and then two.
        for (MimeMessage mail : readMail(address)) subjects.add(mail.getSubject());
        assertEquals(Arrays.asList("[Ticket #" + waitForTicket("one") + "] one", "[Ticket #" + waitForTicket("two") + "] two"), subjects);
    }

    @Test
    public void anUnreachableMailboxKeepsItsMailForTheNextCheck() throws Exception {
        send("carl.i12@example.com", "kept");
        // Opening and closing a socket on port 0 yields a port where nothing listens.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        useConfig("mail.port=" + closed.getLocalPort() + "\n");
        // This check cannot connect, so no ticket appears and the mail stays on the server.
        EmailEngine.getInstance().checkMail(customer);
        assertEquals("", sql("SELECT ID_C FROM fm_ticket WHERE CUSTOMER_ID_C=?", customer));
        // restoreHome drops the unreachable port, and the next check reaches the server again and
        // turns the kept mail into a ticket, as the last assertion expects.
        restoreHome();
        EmailEngine.getInstance().checkMail(customer);
        assertFalse(waitForTicket("kept").isEmpty());
    }
}
