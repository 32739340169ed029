/*
 * Drives the help desk's servlets and its FAQ and label RPC services through the Call helper. Call
 * carries request parameters, a session map and a remote address, and returns the body, status and
 * redirect. One customer ID with a technician (role 2) and an end user (role 3) is set up once
 * before all tests, under a temporary home that is restored afterwards. The tests cover image
 * stripping in ticket HTML, the sign-on hash and IP checks, hosted sign-up with its validation
 * mail, and role rules on FAQs and labels.
 */
package com.fentenia.server;

import static com.fentenia.server.TicketTestSupport.*;
import static org.junit.Assert.*;

import com.common.client.data.SMTPSettings;
import com.common.server.Dao;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.fentenia.data.*;
import com.fentenia.server.TicketTestSupport.Call;
import com.fentenia.server.servlets.*;
import com.fentenia.util.SimpleEncrypt;
import com.fentenia.web.client.data.*;
import com.fentenia.web.server.*;

import java.util.*;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The help desk's servlets (ticket HTML, single sign-on, hosted sign-up) and its FAQ and label RPC services as the
 * container calls them, with the session LoginServlet fills.
 */
public class HelpDeskWebTest {
	/**
	 * Customer DAO used by the sign-on and sign-up tests, which create customers of their own.
	 */
	static final CustomerDao customers = DaoManager.getInstance().getCustomerDao();
	/**
	 * Set once in setUp and read by the tests; tech and endUser both belong to customer cid.
	 */
	static long cid;
	static User tech, endUser;

	@BeforeClass
	public static void setUp() throws Exception {
		// Paired with restoreHome in tearDown; the sign-up test also calls restoreHome in its own
		// finally block after useConfig.
		useTempHome();
		cid = Dao.nextID();
		tech = addUser(cid, "tech", 2);
		endUser = addUser(cid, "jo", 3);
	}

	@AfterClass
	public static void tearDown() {
		restoreHome();
	}

	@Test
	public void ticketAndCommentHtmlLoseTheirImagesUnlessAsked() throws Exception {
		TicketDao tickets = DaoManager.getInstance().getTicketDao(cid);
		Ticket ticket = new Ticket();
		ticket.setSubject("screen");
		// The img has a src, which the default view is expected to drop, offering a "Show images"
		// link in its place.
		ticket.setDescription("<p>broken<img src=\"http://x/a.png\"></p>");
		ticket.setCreator(tech);
		ticket = tickets.addTicket(ticket, tech);
		TicketComment comment = new TicketComment();
		comment.setTicketID(ticket.getID());
		comment.setCommenter(tech);
		comment.setContent("<div style=\"background:url(b.png)\">see</div>");
		String commentID = String.valueOf(tickets.replyTicket(comment).getID()), id = String.valueOf(ticket.getID());

		// Later requests go through call.next with new parameters, while the fresh Call at the
		// end, with no login, gets an empty body.
		Call call = new Call("type", "ticket", "id", id).login(tech).run("GET", new TicketServlet());
		// The link repeats the query with & escaped as &amp; and adds img=show; the img tag stays
		// but loses its src.
		assertEquals("<a href=\"/ticket?type=ticket&amp;id=" + id + "&amp;img=show\">Show images</a><br><p>broken<img ></p>", call.body());
		assertEquals(ticket.getDescription(), call.next("type", "ticket", "id", id, "img", "show").run("GET", new TicketServlet()).body());
		// In a comment, a background url inside a style attribute is removed the same way, leaving
		// "background: ".
		assertTrue(call.next("type", "comment", "id", commentID).run("GET", new TicketServlet()).body().endsWith("<br><div style=\"background: \">see</div>"));
		assertEquals(comment.getContent(), call.next("type", "comment", "id", commentID, "img", "show").run("GET", new TicketServlet()).body());
		// a quote in the query stays inside the link's attribute
		assertTrue(call.next("type", "ticket", "id", id, "q\"", "1").run("GET", new TicketServlet()).body()
			.startsWith("<a href=\"/ticket?type=ticket&amp;id=" + id + "&amp;q&quot;=1&amp;img=show\">"));
		assertTrue(call.next("type", "comment", "id", commentID, "q\"", "1").run("GET", new TicketServlet()).body()
			.startsWith("<a href=\"/ticket?type=comment&amp;id=" + commentID + "&amp;q&quot;=1&amp;img=show\">"));
		// Without a logged-in user the servlet writes nothing.
		assertEquals("", new Call("type", "ticket", "id", id).run("GET", new TicketServlet()).body());
	}

	@Test
	public void singleSignOnChecksTheHashFindsOrCreatesTheUserAndHonoursOnlyLocalTargets() throws Exception {
		Customer c = new Customer();
		c.setName("sso" + Dao.nextID());
		c.setUrlTail("ssoi10" + Dao.nextID());
		c = customers.addCustomer(c);
		PrefGlobal pg = new PrefGlobal();
		SsoSetting sso = new SsoSetting();
		sso.setSharedSecret("s3cret");
		sso.setIpRange("127.0.0.1, 10.0.0.1-10.0.0.9");
		pg.getPrefCustomerSettings().setSsoSetting(sso);
		DaoManager.getInstance().getPrefDao(c.getId()).writePrefCustomer(2, pg);
		// The user data arrives Base64-encoded as a query string of username, email, displayName
		// and phone.
		String params = Base64.encodeBase64String("username=jo&email=jo-i10@example.com&displayName=Jo Doe&phone=123".getBytes());
		// The hash is the SHA-1 hex of secret, username and email joined by "@@"; the forged call
		// below uses another secret and must get 401.
		String hash = DigestUtils.sha1Hex("s3cret@@jo@@jo-i10@example.com");

		// The first sign-on creates jo as a validated role-3 user with the given display name and
		// email, logs the session in under customer c, and redirects to the local continue path.
		Call first = new Call("c", c.getUrlTail(), "parameters", params, "hash", hash, "continue", "/eduser/home.do").run("POST", new SsoServlet());
		assertEquals("/eduser/home.do", first.redirect);
		assertEquals("jo", first.session.get("USER_NAME"));
		assertEquals(c.getId(), first.session.get("CUSTOMER_ID"));
		User jo = DaoManager.getInstance().getUserDao(c.getId()).getUser("jo");
		assertTrue(jo.getRole() == 3 && jo.isValidated() && "Jo Doe".equals(jo.getDisplayName()));
		assertEquals("jo-i10@example.com", jo.getPrimaryEmail().getEmail());
		// the sign-on gives a new session: nothing stays of the session the browser held before
		Call held = new Call("c", c.getUrlTail(), "parameters", params, "hash", hash);
		// The session already holds an "attaches" entry; it must be gone after the sign-on, which
		// puts the user into a new session.
		held.session = new HashMap<String, Object>(Collections.singletonMap("attaches", "x"));
		assertFalse(held.run("POST", new SsoServlet()).session.containsKey("attaches"));
		assertEquals("jo", held.session.get("USER_NAME"));

		// the same user again from inside the range; a target on another host gives the help desk instead
		Call again = new Call("c", c.getUrlTail(), "parameters", params, "hash", hash, "continue", "http://elsewhere.example/x");
		again.remoteAddr = "10.0.0.5";
		assertTrue(again.run("GET", new SsoServlet()).redirect, again.redirect.matches("(helpdesk|vellelor)\\.html\\?c=" + c.getUrlTail()));
		// The second sign-on finds the existing jo instead of creating a user with a new ID.
		assertEquals(jo.getId(), DaoManager.getInstance().getUserDao(c.getId()).getUser("jo").getId());

		Call outside = new Call("c", c.getUrlTail(), "parameters", params, "hash", hash);
		outside.remoteAddr = "10.0.1.1";
		assertEquals("<error>IP not allowed.</error>", outside.run("POST", new SsoServlet()).body());
		assertEquals(400, outside.status);
		Call forged = new Call("c", c.getUrlTail(), "parameters", params, "hash", DigestUtils.sha1Hex("guess@@jo@@jo-i10@example.com"));
		assertEquals("<error>Failed to verify request.</error>", forged.run("POST", new SsoServlet()).body());
		assertEquals(401, forged.status);
		assertNull(outside.session);
		assertNull(forged.session);
		// With no parameters at all, each missing piece adds its own error element, and all four
		// are returned together with status 400.
		Call empty = new Call().run("POST", new SsoServlet());
		assertEquals(400, empty.status);
		assertEquals("<error>Missing hash value.</error><error>Missing required parameters.</error><error>Missing customer info.</error>"
			+ "<error>Customer does not exist.</error>", empty.body());
	}

	@Test
	public void hostedSignUpCreatesCustomerOwnerMailboxAndAdminAndMailsTheValidationLink() throws Exception {
		String site = "i10site" + Dao.nextID(), owner = "owner-" + site + "@example.com";
		// A new Call for each run, because a run fills in its own response and session; the site
		// is sent upper-cased but is later found under its lower-case form.
		Supplier<Call> form = () -> new Call("company", "Co " + site, "site", site.toUpperCase(), "email", owner, "username", "Ann Owner",
			"login", "Ann", "password", DigestUtils.md5Hex("pw"), "timezone", "Europe/Berlin", "antiSpam", "12");
		// Until hosted mode is configured, the servlet refuses with a configuration error.
		assertTrue(form.get().run("POST", new RegisterCustomerServlet()).body().contains("Configuration error."));

		useConfig("hosted.edition=true\nmail.domain=i10.localhost\n");
		SMTPSettings old = customers.getPrimarySMTP(), greenMail = new SMTPSettings();
		greenMail.setHost("127.0.0.1");
		greenMail.setPort(3025);
		greenMail.setFrom("desk-i10@example.com");
		// Makes sure customer 0's SMTP row exists before updateSMTP writes into it; if there were
		// no settings before, the finally block deletes the row again.
		exec("INSERT IGNORE INTO fm_smtp_t (CUSTOMER_ID_C, ID_C) VALUES (0, 0)");
		customers.updateSMTP(greenMail);
		try {
			String registered = form.get().run("POST", new RegisterCustomerServlet()).body();
			assertTrue(registered, registered.contains("Your help desk has been registered. It is available at http://" + site + ".supportsite.example"));
			Customer customer = customers.getCustomerByURL(site);
			assertEquals(3, customer.getEdition());
			User admin = DaoManager.getInstance().getUserDao(customer.getId()).getUser("ann");
			// The login "Ann" is stored lower-case as ann, with role 1, and stays unvalidated
			// until the mailed link is followed.
			assertTrue(admin.getRole() == 1 && !admin.isValidated());
			assertEquals(owner, DaoManager.getInstance().getPrefDao(customer.getId()).getAccountOwner().getEmail());
			assertEquals(Arrays.asList("1"), rows("SELECT COUNT(*) FROM fm_email WHERE customer_id_c=? AND email_c=? AND default_c=1", customer.getId(), site + "@i10.localhost"));

			List<MimeMessage> mails = readMail(owner);
			assertEquals(1, mails.size());
			assertEquals("Please verify your account", mails.get(0).getSubject());
			String text = (String) mails.get(0).getContent();
			assertTrue(text, text.startsWith("<p>Dear ann,</p>"));
			Matcher vk = Pattern.compile("helpdesk\\.html\\?act=validate&vk=([0-9a-f]+)&c=" + site + "\"").matcher(text);
			assertTrue(text, vk.find());
			// The vk value decodes to the customer ID and the admin ID, then more fields,
			// separated by tabs.
			assertTrue(SimpleEncrypt.getInstance().strDecode(vk.group(1)).startsWith(customer.getId() + "\t" + admin.getId() + "\t"));

			// Each row gives a field, a value for it and the message expected; the rest of the
			// form is valid, so each case fails on that one field.
			String[][] refused = {{"site", site, "Site name already exists."}, {"site", "acme2", "Site name is not accepted."},
				{"company", "Co " + site, "Company name already exists."}, {"username", "Ann", "Name is not accepted."},
				{"login", "a b", "Login name must be"}, {"email", "a@mailinator.com", "Email address is not accepted."}};
			for (String[] r : refused) {
				Call bad = new Call("company", "Other " + site, "site", "other" + site, "email", "x-i10@example.com", "username", "Al Bo",
					"login", "alb", "password", DigestUtils.md5Hex("pw"), "timezone", "UTC", "antiSpam", "9");
				bad.params.put(r[0], r[1]);
				String body = bad.run("POST", new RegisterCustomerServlet()).body();
				assertTrue(body, body.contains(r[2]));
			}
			// None of the refused forms created a customer.
			assertNull(customers.getCustomerByURL("other" + site));
		} finally {
			// Puts the SMTP settings and the home back even when an assertion above fails.
			if (old != null)
				customers.updateSMTP(old);
			else
				exec("DELETE FROM fm_smtp_t WHERE CUSTOMER_ID_C=0 AND ID_C=0");
			restoreHome();
		}
	}

	/**
	 * Paging config for offset 0 and 10 rows, carrying a FAQSearchCondition under the key
	 * "condition".
	 */
	static BasePagingLoadConfig search(String keyword) {
		BasePagingLoadConfig config = new BasePagingLoadConfig(0, 10);
		FAQSearchCondition condition = new FAQSearchCondition();
		condition.setKeyword(keyword);
		config.set("condition", condition);
		return config;
	}

	static List<String> questions(PagingLoadResult<ModelFAQ> page) {
		List<String> questions = new ArrayList<String>();
		for (ModelFAQ model : page.getData())
			questions.add(model.getFAQ().getQuestion());
		return questions;
	}

	@Test
	public void faqsAreListedPagedSearchedAddedEditedAndDeleted() throws Exception {
		FAQServiceImpl service = called(new FAQServiceImpl(), new Call().login(tech)), endUsers = called(new FAQServiceImpl(), new Call().login(endUser));
		for (String q : new String[] {"printer jams", "vpn setup", "admin secret"}) {
			FAQ faq = new FAQ();
			faq.setQuestion(q);
			faq.setAnswer("answer to " + q);
			faq.setVisible(!q.startsWith("admin"));
			assertTrue(service.addFAQ(faq).getID() > 0);
		}
		// Offset 1 and limit 2 over three FAQs: the total stays 3, and the page holds vpn then
		// printer, so the list runs newest first.
		PagingLoadResult<ModelFAQ> page = service.getFAQs(new BasePagingLoadConfig(1, 2));
		assertEquals(3, page.getTotalLength());
		assertEquals(Arrays.asList("vpn setup", "printer jams"), questions(page));
		// End users see only visible FAQs, so the hidden admin FAQ is missing even with room for
		// ten rows.
		assertEquals(Arrays.asList("vpn setup", "printer jams"), questions(endUsers.getFAQs(new BasePagingLoadConfig(0, 10))));

		PagingLoadResult<ModelFAQ> found = service.getFAQs(search("printer"));
		assertEquals(Arrays.asList("printer jams"), questions(found));
		// a hidden FAQ is found by agents only, and no FAQ by the agent of another customer
		assertEquals(Arrays.asList(1, 0, 0), Arrays.asList(service.getFAQs(search("secret")).getTotalLength(), endUsers.getFAQs(search("secret")).getTotalLength(),
			called(new FAQServiceImpl(), new Call().login(addUser(Dao.nextID(), "other", 2))).getFAQs(search("secret")).getTotalLength()));

		FAQ printer = found.getData().get(0).getFAQ();
		printer.setAnswer("open the tray");
		// addFAQ on a FAQ that already has an ID updates it in place, and a search then finds the
		// new answer.
		service.addFAQ(printer);
		assertEquals("open the tray", service.getFAQ(printer.getID()).getAnswer());
		assertEquals(Arrays.asList("printer jams"), questions(service.getFAQs(search("tray"))));
		// An end user's delete answers "failed"; the technician's answers "succeed".
		assertEquals("failed", endUsers.deleteFAQ(printer.getID()));
		assertEquals("succeed", service.deleteFAQ(printer.getID()));
		assertNull(service.getFAQ(printer.getID()));
		assertEquals(0, service.getFAQs(search("tray")).getTotalLength());
		// Without a login getFAQs answers null.
		assertNull(called(new FAQServiceImpl(), new Call()).getFAQs(new BasePagingLoadConfig(0, 10)));
	}

	@Test
	public void anEndUserAddsNoFAQ() throws Exception {
		FAQ faq = new FAQ();
		faq.setQuestion("end user question");
		// An end user's addFAQ returns null and writes no row.
		assertNull(called(new FAQServiceImpl(), new Call().login(endUser)).addFAQ(faq));
		assertEquals(Arrays.asList("0"), rows("SELECT COUNT(*) FROM fm_faq WHERE customer_id_c=? AND question_c=?", cid, "end user question"));
	}

	@Test
	public void labelsAreListedAddedAppliedSortedAndDeleted() throws Exception {
		LabelServiceImpl service = called(new LabelServiceImpl(), new Call().login(tech));
		TicketLabel urgent = new TicketCustomerLabel();
		urgent.setName("urgent");
		urgent = service.addLabel(urgent);
		TicketUserLabel mine = new TicketUserLabel();
		mine.setName("mine");
		mine.setUser(endUser);
		service.addLabel(mine);
		// The owner of a personal label is the session's user: the endUser set as owner is
		// replaced by tech.
		assertEquals(tech.getId(), mine.getUser().getId());

		// tech sees both labels, while the end user sees only the customer-wide one.
		assertEquals(2, service.getLabels().size());
		assertEquals(1, called(new LabelServiceImpl(), new Call().login(endUser)).getLabels().size());
		assertEquals("urgent", service.getCustomerLabels().get(0).getName());
		// Looking up by user name lists that user's personal labels, which are not global; a null
		// name lists the customer labels, which are.
		List<ModelTicketLabel> techs = service.getLabels("tech");
		assertEquals("mine", techs.get(0).getName());
		assertFalse(techs.get(0).getGlobal());
		assertTrue(service.getLabels((String) null).get(0).getGlobal());
		assertTrue(service.getLabels("nobody").isEmpty());

		long ticket = DashboardDaoTest.ticket(cid, tech.getId(), 0, 1, -1, System.currentTimeMillis(), null, 0);
		String onTicket = "SELECT COUNT(*) FROM fm_ticket_label WHERE TICKET_ID_C=?";
		// the user's own label is applied only by that user
		assertEquals("succeed", called(new LabelServiceImpl(), new Call().login(endUser)).applyLabels(Arrays.asList(urgent.getID(), mine.getID()),
			Collections.singletonList(ticket)));
		assertEquals("1", rows(onTicket, ticket).get(0));
		assertEquals("succeed", service.applyLabels(Arrays.asList(urgent.getID(), mine.getID()), Collections.singletonList(ticket)));
		assertEquals("2", rows(onTicket, ticket).get(0));
		Map<Long, Short> order = new HashMap<Long, Short>();
		// The lower sort value comes first, so mine (1) is listed before urgent (2).
		order.put(urgent.getID(), (short) 2);
		order.put(mine.getID(), (short) 1);
		assertEquals("succeed", service.sortLabels(order));
		assertEquals("mine", service.getLabels().get(0).getName());
		// Deleting mine also removes its row from the ticket, leaving one.
		assertEquals("succeed", service.deleteLabel(mine));
		assertEquals(1, service.getLabels().size());
		assertEquals("1", rows(onTicket, ticket).get(0));
		// Without a login the delete answers "failed".
		assertEquals("failed", called(new LabelServiceImpl(), new Call()).deleteLabel(urgent));
	}

	@Test
	public void aPersonalLabelIsDeletedByItsOwnerOnly() throws Exception {
		TicketUserLabel techs = new TicketUserLabel();
		techs.setName("techs");
		called(new LabelServiceImpl(), new Call().login(tech)).addLabel(techs);
		// Another user's delete of a personal label answers "failed", and the label's row stays.
		assertEquals("failed", called(new LabelServiceImpl(), new Call().login(endUser)).deleteLabel(techs));
		assertEquals(Arrays.asList("techs"), rows("SELECT name_c FROM fm_label WHERE id_c=?", techs.getID()));
		assertEquals("succeed", called(new LabelServiceImpl(), new Call().login(tech)).deleteLabel(techs));
	}
}
