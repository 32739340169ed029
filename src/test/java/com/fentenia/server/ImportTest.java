package com.fentenia.server;

import static com.fentenia.server.TicketTestSupport.*;
import static org.junit.Assert.*;

import com.common.server.Dao;
import com.fentenia.data.Attach;
import com.fentenia.data.TicketView;
import com.fentenia.data.User;
import com.fentenia.data.UserImportAD.UserImportAdOption;
import com.fentenia.data.UserImportCsv.UserImportCsvOption;
import com.fentenia.server.TicketTestSupport.Call;
import com.fentenia.server.servlets.ImportServlet;
import com.fentenia.server.servlets.UserImportServlet;
import com.fentenia.web.server.ImportServiceImpl;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.io.*;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The imports (H16-H18) as the container calls them, in the session of a customer's admin. */
public class ImportTest {
    private long cid;
    private UserDao users;
    private Call admin;

    @BeforeClass
    public static void settings() throws Exception {
        // Runs once before any test. The ad.url port 8305 must match the listener that the
        // directory test opens, or every directory import fails to connect.
        useConfig("ad.url=ldap://127.0.0.1:8305\nad.base=dc=ad,dc=example\nad.user=cn=helpdesk,dc=ad,dc=example\nad.password=helpdesk\n");
    }

    @AfterClass
    public static void restore() {
        // Runs once after every test of the class, paired with settings().
        restoreHome();
    }

    /**
     * Runs before every test, so each test has its own customer and its own admin session, and
     * users from one test are not seen by another.
     */
    @Before
    public void login() throws Exception {
        cid = addCustomer("imp").getId();
        addUser(cid, "admin", 1);
        users = DaoManager.getInstance().getUserDao(cid);
        admin = new Call().login(cid, "admin");
    }

    @Test
    public void csvUploadAddsTheUsersAndLeavesTheResultInTheSession() throws Exception {
        // The header names the columns, so their order is free. The delimiter parameter switches
        // the split to ';'. Bob's empty email and role columns still import, and his role defaults
        // to 3.
        assertEquals("import_user_succeed", uploadCsv(
            "name;displayName;email;role\nann;Ann A;ann-i11@a.example;2\nbob;Bob B;;\n", "update_existing_users", "false", "delimiter", ";").getName());
        User ann = users.getUser("ann");
        assertEquals("Ann A", ann.getDisplayName());
        assertEquals("ann-i11@a.example", ann.getPrimaryEmail().getEmail());
        assertEquals(2, ann.getRole());
        assertEquals(3, users.getUser("bob").getRole());

        Attach partly = uploadCsv("name,displayName,role\nann,Ann B,\ncid,Cid,3,x\n,Nobody,3\neve,Eve,9\ndan,Dan,\n");
        assertEquals("import_user_partly_failed", partly.getName());
        assertEquals("Line 2: user ann exists\nLine 3: 3 columns expected\nLine 4: no user name\nLine 5: role 9 is not 1, 2 or 3\n",
            partly.getDisplayName());
        assertEquals("Ann A", users.getUser("ann").getDisplayName());
        assertNull(users.getUser("eve"));
        assertEquals(3, users.getUser("dan").getRole());

        // The only data row fails, so the key is import_user_failed rather than partly_failed.
        assertEquals("import_user_failed", uploadCsv("name\nann\n").getName());
        // With update_existing_users on, only the columns present are written: the display name
        // changes but the role stays 2.
        assertEquals("import_user_succeed", uploadCsv("name,displayName\nann,Ann C\n", "update_existing_users", "true").getName());
        assertEquals("Ann C", users.getUser("ann").getDisplayName());
        assertEquals(2, users.getUser("ann").getRole());
    }

    @Test
    public void importServiceImportsUsersFromAFileAndFromTheDirectory() throws Exception {
        File csv = File.createTempFile("users", ".csv");
        Files.write(csv.toPath(), "name,displayName\nfay,Fay F\n".getBytes());
        // importUsers returns the success key when nothing fails and the error text otherwise, as
        // the second call with the same file shows.
        assertEquals("import_user_succeed", rpc().importUsers(csv.getPath(), new UserImportCsvOption()));
        assertEquals("Fay F", users.getUser("fay").getDisplayName());
        assertEquals("Line 2: user fay exists\n", rpc().importUsers(csv.getPath(), new UserImportCsvOption()));

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=ad,dc=example");
        // A null schema turns off schema checking in the in-memory server, so LDIF entries need
        // not match a standard schema.
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 8305, null));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        // The true argument clears the directory before loading the LDIF.
        directory.importFromLDIF(true, "stubs/ad/directory.ldif");
        directory.startListening();
        UserImportAdOption option = new UserImportAdOption();
        try {
            assertEquals("import_user_succeed", rpc().importUsers(option));
            User ida = users.getUser("istone");
            assertEquals("Ida Stone", ida.getDisplayName());
            assertEquals("istone-i11@ad.example", ida.getPrimaryEmail().getEmail());
            assertEquals(3, users.getUser("oberg").getRole());
            // The LDIF entry named PC-0042$ is not turned into a user.
            assertNull(users.getUser("PC-0042$"));

            // The changed display name makes istone differ from the stored user, so the next
            // import reports it as existing until updating is switched on.
            directory.modify("cn=Ida Stone,ou=Staff,dc=ad,dc=example", new Modification(ModificationType.REPLACE, "displayName", "Ida Berg"));
            assertTrue(rpc().importUsers(option).contains("user istone exists"));
            option.setUpdateExistingUsers(true);
            assertEquals("import_user_succeed", rpc().importUsers(option));
            assertEquals("Ida Berg", users.getUser("istone").getDisplayName());
        } finally {
            // Runs even when an assertion fails, so port 8305 is freed for later runs.
            directory.shutDown(true);
        }
        // With the server down, the import returns an error that starts with the configured URL
        // rather than throwing.
        assertTrue(rpc().importUsers(option).startsWith("Directory server ldap://127.0.0.1:8305: "));
    }

    @Test
    public void zendeskGroupsOrganizationsUsersAndTheTicketsOfTheChosenViewsAreImported() throws Exception {
        // The java launcher runs a single .java source file directly. The port and data file are
        // its arguments, and inheritIO sends its output to the test log.
        Process standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/zendesk/ZendeskStandIn.java", "8306",
            "stubs/zendesk/data.xml").inheritIO().start();
        String host = "http://127.0.0.1:8306/", agent = "agent-i11@zendesk.example";
        try {
            // Polls at most 100 times, 200 ms apart (about 20 s), until the port accepts a
            // connection. If it never does, the loop ends quietly and the calls below fail.
            for (int i = 0; i < 100; i++) {
                try {
                    new Socket("127.0.0.1", 8306).close();
                    break;
                } catch (IOException e) {
                    Thread.sleep(200);
                }
            }
            // A wrong password gives null views, not an exception.
            assertNull(rpc().getZendeskViews(host, agent, "wrong"));
            List<TicketView> views = rpc().getZendeskViews(host, agent, "zendesk");
            assertEquals(3, views.size());
            // Only the first and third of the three views are imported.
            rpc().importZendesk(host, agent, "zendesk", Arrays.asList(views.get(0), views.get(2)));
        } finally {
            standIn.destroy();
        }
        // Globex has no group, so the LEFT JOIN gives "null" for its group name.
        assertEquals(Arrays.asList("Acme Ltd|Support", "Globex|null"), rows("SELECT o.name_c, g.name_c FROM fm_organization o "
            + "LEFT JOIN fm_group g ON g.id_c=o.group_id_c WHERE o.customer_id_c=? ORDER BY o.name_c", cid));
        User ann = users.getUser("ann-i11@acme.example"), gil = users.getUser("gil-i11@globex.example");
        User theo = users.getUser("theo-i11@zendesk.example");
        assertEquals("Ann Acme|3", ann.getDisplayName() + "|" + ann.getRole());
        // The agent used to log in is stored with role 1.
        assertEquals(1, users.getUser(agent).getRole());
        assertEquals(Arrays.asList("Acme Ltd"), rows("SELECT o.name_c FROM fm_user_organization u JOIN fm_organization o "
            + "ON o.id_c=u.organization_id_c WHERE u.user_id_c=?", ann.getId()));
        assertEquals(Arrays.asList("Sales", "Support"), rows("SELECT g.name_c FROM fm_user_group u JOIN fm_group g "
            + "ON g.id_c=u.group_id_c WHERE u.user_id_c=? ORDER BY 1", theo.getId()));
        // the unsolved tickets (the closed one is in neither view), the incident linked to the imported problem
        assertEquals(Arrays.asList("Mail server down|0|1|3|" + ann.getId() + "|" + theo.getId() + "|null",
            "Cannot send mail|1|0|1|" + gil.getId() + "|null|Mail server down"),
            rows("SELECT t.subject_c, t.status_c, t.type_c, t.priority_c, t.user_id_c, a.user_id_c, p.subject_c FROM fm_ticket t "
                + "LEFT JOIN fm_ticket_assignee a ON a.ticket_id_c=t.id_c LEFT JOIN fm_ticket p ON p.id_c=t.linked_problem_id_c "
                + "WHERE t.customer_id_c=? ORDER BY t.create_date_c", cid));
    }

    @Test
    public void zendeskImportTellsItsOutcomeAndGoesOnPastAProblemNotImported() throws Exception {
        File data = File.createTempFile("zendesk", ".xml");
        // Pointing problem-id 401 at 403 changes which problem the incident links to. The rest of
        // the data file is unchanged.
        Files.write(data.toPath(), new String(Files.readAllBytes(new File("stubs/zendesk/data.xml").toPath()), StandardCharsets.UTF_8)
            .replace("<problem-id>401</problem-id>", "<problem-id>403</problem-id>").getBytes(StandardCharsets.UTF_8));
        Process standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/zendesk/ZendeskStandIn.java", "8307",
            data.getPath()).inheritIO().start();
        String host = "http://127.0.0.1:8307/", agent = "agent-i11@zendesk.example";
        try {
            for (int i = 0; i < 100; i++) {
                try {
                    new Socket("127.0.0.1", 8307).close();
                    break;
                } catch (IOException e) {
                    Thread.sleep(200);
                }
            }
            // subList(0, 1) keeps only the first view.
            List<TicketView> unsolved = rpc().getZendeskViews(host, agent, "zendesk").subList(0, 1);
            // With a bad password the import answers "failed"; with the right one it answers
            // "succeed".
            assertEquals("failed", rpc().importZendesk(host, agent, "wrong", unsolved));
            assertEquals("succeed", rpc().importZendesk(host, agent, "zendesk", unsolved));
        } finally {
            standIn.destroy();
            data.delete();
        }
        // the ticket whose problem (the closed one) is in no chosen view comes in without a link
        assertEquals(Arrays.asList("Mail server down|-1", "Cannot send mail|-1"), rows("SELECT subject_c, linked_problem_id_c FROM fm_ticket "
            + "WHERE customer_id_c=? ORDER BY create_date_c", cid));
    }

    @Test
    public void exportZipIsRestoredWithOverwriteOffAndOn() throws Exception {
        // Fresh ids from Dao.nextID keep the restored rows apart from other tests. attach + 1 is
        // the id of the comment's attachment.
        long group = Dao.nextID(), org = Dao.nextID(), ticket = Dao.nextID(), attach = Dao.nextID();
        // The outer part b1 holds the HTML description, an attachment log.txt with its attach_id,
        // and an embedded message marked ticket_part: comment. That message is from bob and holds
        // its own text and attachment photo.txt.
        String eml = "Content-Type: multipart/mixed; boundary=b1\n\n--b1\nContent-Type: text/html\n\n<p>Paper jam</p>\n"
            + "--b1\nContent-Type: text/plain\nContent-Disposition: attachment; filename=log.txt\nattach_id: " + attach + "\n\nlog\n"
            + "--b1\nContent-Type: message/rfc822\nticket_part: comment\n\nFrom: bob <bob-i11@a.example>\n"
            + "Content-Type: multipart/mixed; boundary=b2\n\n--b2\nContent-Type: text/plain\n\nCleared it\n--b2\n"
            + "Content-Type: text/plain\nContent-Disposition: attachment; filename=photo.txt\nattach_id: " + (attach + 1)
            + "\n\nphoto\n--b2--\n--b1--\n";
        // One ticket row: creator ann, assignee list [bob], the group above, problem -1 and mark
        // FLAG, which is stored as mark_c 1.
        String tickets = "loc,id,type,subject,creator,status,priority,cat,sub,assignees,group,created,due,problem,modified,modifiedBy,commentBy,mark\n"
            + "0," + ticket + ",0,Printer,ann,1,2,,,[bob]," + group + ",2024-01-05  10:00:00,,-1,2024-01-06  10:00:00,bob,bob,FLAG\n";
        // Ann's orgs column holds the organization id restored from organizations.csv in the same
        // ZIP.
        String usersCsv = "name,role,displayName,emails,phone,address,postCode,postLocalCode,validated,tz,offset,orgs\n"
            + "ann,3,Ann A,ann-i11@a.example,,,,,true,,0," + org + "\nbob,2,Bob B,,,,,,true,,0,\n";
        // Overwrite off. Each pair after it is a ZIP entry name followed by its text.
        assertEquals("ok", restore("false", "groups.csv", "id,name\n" + group + ",Floor 2\n", "organizations.csv",
            "id,name\n" + org + ",Acme\n", "users.csv", usersCsv, "tickets.csv", tickets, "content/" + ticket + ".eml", eml));
        assertFalse(new File("test.eml").exists()); // the comment's temporary file is gone
        User ann = users.getUser("ann"), bob = users.getUser("bob");
        assertEquals(Arrays.asList("Floor 2"), rows("SELECT name_c FROM fm_group WHERE id_c=? AND customer_id_c=?", group, cid));
        assertEquals(Arrays.asList("Acme"), rows("SELECT o.name_c FROM fm_user_organization u JOIN fm_organization o "
            + "ON o.id_c=u.organization_id_c WHERE u.user_id_c=?", ann.getId()));
        assertEquals(Arrays.asList("Printer|1|2|" + ann.getId() + "|" + group + "|" + bob.getId() + "|1"), rows("SELECT t.subject_c, "
            + "t.status_c, t.priority_c, t.user_id_c, t.group_id_c, a.user_id_c, t.mark_c FROM fm_ticket t JOIN fm_ticket_assignee a "
            + "ON a.ticket_id_c=t.id_c WHERE t.id_c=? AND t.customer_id_c=?", ticket, cid));
        // The description comes from the HTML part of the eml.
        assertEquals("<p>Paper jam</p>", TicketFile.getDescription(DaoManager.getInstance().getTicketDao(cid).getTicketSummary(ticket)).trim());
        // Only log.txt is a ticket attachment; photo.txt belongs to the comment, as the next query
        // shows.
        assertEquals(Arrays.asList("log.txt"), rows("SELECT display_name_c FROM fm_ticket_attach WHERE ticket_id_c=?", ticket));
        assertEquals(Arrays.asList("Cleared it|" + bob.getId() + "|photo.txt"), rows("SELECT c.content_c, c.user_id_c, a.display_name_c "
            + "FROM fm_comment c JOIN fm_comment_attach a ON a.comment_id_c=c.comment_id_c WHERE c.ticket_id_c=?", ticket));

        // the same export again: existing users are updated only with overwrite on; the stored ticket stays once
        usersCsv = usersCsv.replace("Ann A", "Ann B");
        // This ZIP holds only users, tickets and content. Groups and organizations are already
        // stored.
        assertEquals("ok", restore("false", "users.csv", usersCsv, "tickets.csv", tickets, "content/" + ticket + ".eml", eml));
        assertEquals("Ann A", users.getUser("ann").getDisplayName());
        assertEquals("ok", restore("true", "users.csv", usersCsv, "tickets.csv", tickets, "content/" + ticket + ".eml", eml));
        assertEquals("Ann B", users.getUser("ann").getDisplayName());
        // After three restores of the same eml, the ticket still has one comment.
        assertEquals(Arrays.asList("1"), rows("SELECT COUNT(*) FROM fm_comment WHERE ticket_id_c=?", ticket));
    }

    @Test
    public void faultyRowsAndEntriesAreLeftOutTheRestIsRestoredAndTheAnswerIsFailed() throws Exception {
        // A ZIP with only groups.csv is a full success.
        assertEquals("ok", restore("false", "groups.csv", "id,name\n" + Dao.nextID() + ",Floor 3\n"));
        long t1 = Dao.nextID(), t2 = Dao.nextID(), t3 = Dao.nextID(), t4 = Dao.nextID();
        // The ticket template starts after the id, so each row is built as "0," plus an id plus
        // this text.
        String row = ",0,Subject,admin,1,2,,,,,2024-01-05  10:00:00,,-1,2024-01-06  10:00:00,,,\n";
        String eml = "Content-Type: multipart/mixed; boundary=b1\n\n--b1\nContent-Type: text/plain\n\nJam\n--b1--\n";
        // a malformed user row and ticket row, a ticket without its content
        assertEquals("failed", restore("false", "users.csv", "name,role,displayName,emails,phone,address,postCode,postLocalCode,"
            + "validated,tz,offset,orgs\nbad,x,Bad,,,,,,true,,0,\ncy,3,Cy C,,,,,,true,,0,\ndi,3,Di D,,,,,,true,,0,\n", "tickets.csv",
            "header\n0," + t1 + row.replace("Subject", "A") + "0," + t2 + row.replace("Subject", "B") + "0,x" + row + "0," + t3
                + row.replace("Subject", "C") + "0," + t4 + row.replace("Subject,admin", "D,"), "content/" + t1 + ".eml", eml, "content/" + t3
                + ".eml", eml, "content/" + t4 + ".eml", eml));
        // the ticket without a creator is kept, as the ticket writer keeps one
        assertEquals(Arrays.asList("A|" + users.getUser("admin").getId(), "C|" + users.getUser("admin").getId(), "D|-1"),
            rows("SELECT subject_c, user_id_c FROM fm_ticket WHERE customer_id_c=? ORDER BY id_c", cid));
        // The row with non-numeric role x is left out.
        assertNull(users.getUser("bad"));
        // each imported user has a password of its own, which no one knows
        assertNotEquals(users.getUser("cy").getPassword(), users.getUser("di").getPassword());
    }

    /**
     * params are name/value pairs. Removing "attaches" first makes get(0) the result of this
     * upload.
     */
    private Attach uploadCsv(String csv, String... params) throws Exception {
        admin.session.remove("attaches");
        admin.next(params).upload("users.csv", csv.getBytes(StandardCharsets.UTF_8)).run("POST", new UserImportServlet());
        return ((List<Attach>) admin.session.get("attaches")).get(0);
    }

    /** Posts a ZIP of the named entries (name, text, ...) to ImportServlet; gives its answer. */
    private String restore(String overwrite, String... entries) throws Exception {
        // entries must alternate name and text. An odd count throws ArrayIndexOutOfBoundsException
        // at entries[i + 1].
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry(entries[i]));
            out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        // Closing writes the ZIP central directory, which must happen before toByteArray, or the
        // servlet gets an incomplete archive.
        out.close();
        return admin.next().upload("export.zip", zip.toByteArray(), "overwrite", overwrite).run("POST", new ImportServlet()).body();
    }

    /**
     * A new service is bound to the next request of the admin session on each call.
     */
    private ImportServiceImpl rpc() throws Exception {
        return called(new ImportServiceImpl(), admin.next());
    }
}
