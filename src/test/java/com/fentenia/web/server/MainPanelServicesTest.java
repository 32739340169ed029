/*
 * Tests the RPC services behind the main panels by calling them with the request of one shared
 * Call. signIn adds a user with a given role and writes that user into the session, so later calls
 * on a service act as that user. Each test switches roles to show which calls answer null or false
 * when the role does not allow them, and which refuse duplicates with a ClientException message.
 */
package com.fentenia.web.server;

import static com.fentenia.server.TicketTestSupport.*;
import static org.junit.Assert.*;

import com.common.server.Dao;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.fentenia.data.Attach;
import com.fentenia.data.Customer;
import com.fentenia.data.CustomerSearchCondition;
import com.fentenia.data.Draft;
import com.fentenia.data.FAQ;
import com.fentenia.data.Holiday;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.PrefPersonal;
import com.fentenia.data.User;
import com.fentenia.server.CustomerDao;
import com.fentenia.server.DaoManager;
import com.fentenia.server.TicketTestSupport.Call;
import com.fentenia.web.client.data.ModelDraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** The rules and error paths of the main panels' services (main, user, ticket, pref), called as the container calls them. */
public class MainPanelServicesTest {
	private final Call session = new Call();

	/** The service with a request in this test's session. */
	private <T extends RemoteServiceBase> T call(T service) throws Exception {
		return called(service, session);
	}

	/**
	 * Each call adds a new user with a unique name and replaces the session's login, so the latest
	 * signIn decides whom the services act for.
	 */
	private User signIn(long cid, int role) {
		User user = addUser(cid, "u" + System.nanoTime(), role);
		session.login(user);
		return user;
	}

	private static Customer customer(long id, String name, String site) {
		Customer c = new Customer();
		c.setId(id);
		c.setName(name);
		c.setUrlTail(site);
		c.setStatus((short) 1);
		// Only ID 0 carries a data source, ds. An edit passes null here, and the stored ds is
		// kept, as the assertion below shows.
		c.setDataSource(id == 0 ? "ds" : null);
		return c;
	}

	@Test
	public void theRootAddsEditsAndFindsCustomersAndTheUsedNamesAreRefused() throws Exception {
		final MainServiceImpl main = call(new MainServiceImpl());
		String n = "i17" + System.nanoTime();
		// A role 1 user of customer 0 can neither add nor list customers. Role 0, signed in below,
		// gets the data source list and can add.
		signIn(0, 1);
		assertNull(main.addCustomer(customer(0, n, n)));
		assertTrue(main.getDataSources().isEmpty());
		assertNull(main.getCustomers(new BasePagingLoadConfig(0, 10), null));

		signIn(0, 0);
		assertEquals(Arrays.asList("ds"), main.getDataSources());
		Customer added = main.addCustomer(customer(0, n, n));
		main.addCustomer(customer(0, n + "b", n + "b"));
		// A taken name and a taken site are refused separately. Moving the first customer to the
		// second's site is refused as well.
		refused("customer_exist", () -> main.addCustomer(customer(0, n, "x" + n)));
		refused("url_used", () -> main.addCustomer(customer(0, "x" + n, n)));
		refused("url_used", () -> main.addCustomer(customer(added.getId(), n, n + "b")));

		CustomerDao dao = DaoManager.getInstance().getCustomerDao();
		Customer stored = dao.getCustomer(added.getId());
		stored.setTitle("Desk " + n);
		dao.updateCustomer(stored);
		// An ID other than 0 makes addCustomer update that customer. Name, site and status change,
		// while the title set through the DAO and the data source stay.
		Customer edit = customer(added.getId(), n + "c", "c" + n);
		edit.setStatus((short) 2);
		main.addCustomer(edit);
		stored = dao.getCustomer(added.getId());
		assertEquals(Arrays.asList(n + "c", "c" + n, (short) 2, "Desk " + n, "ds"),
				Arrays.asList(stored.getName(), stored.getUrlTail(), stored.getStatus(), stored.getTitle(), stored.getDataSource()));

		CustomerSearchCondition condition = new CustomerSearchCondition();
		condition.setName(n + "b");
		assertEquals(n + "b", main.getCustomers(new BasePagingLoadConfig(0, 10), condition).getData().get(0).getName());
		// The total counts only the one customer with that name.
		assertEquals(1, main.getCustomers(new BasePagingLoadConfig(0, 10), condition).getTotalLength());
	}

	@Test
	public void administratorsChangeTheHolidaysOfTheirCustomerAndUploadResultsAreTakenOnce() throws Exception {
		final MainServiceImpl main = call(new MainServiceImpl());
		long cid = Dao.nextID();
		final Holiday holiday = new Holiday();
		// A fixed date 20000 days after the epoch, the same in every run, so the second add is a
		// duplicate.
		holiday.setDate(new Date(86400000L * 20000));
		signIn(cid, 2);
		// Role 2 gets null and false for holiday changes; role 1 can make them.
		assertNull(main.addHoliday(holiday));
		signIn(cid, 1);
		assertNotNull(main.addHoliday(holiday));
		refused("holiday_exists", () -> main.addHoliday(holiday));
		assertEquals(1, main.getHolidays().size());
		signIn(cid, 2);
		assertFalse(main.removeHolidays(Collections.singletonList(holiday)));
		signIn(cid, 1);
		// Removal works with the holiday as getHolidays returns it.
		assertTrue(main.removeHolidays(Collections.singletonList(main.getHolidays().get(0).getHoliday())));
		assertTrue(main.getHolidays().isEmpty());

		List<Attach> attaches = new ArrayList<Attach>();
		session.session.put("attaches", attaches);
		assertSame(attaches, main.getAttaches());
		// The list is handed over once; the second call answers null.
		assertNull(main.getAttaches());
	}

	@Test
	public void draftsPreferencesAndCommentsAreOfTheSignedInUser() throws Exception {
		final UserServiceImpl users = call(new UserServiceImpl());
		long cid = Dao.nextID();
		// With no one signed in, addDraft answers null.
		assertNull(users.addDraft(new Draft(), false));
		signIn(cid, 2);
		Draft other = draft("other");
		users.addDraft(other, false);
		User user = signIn(cid, 2);
		Draft mine = users.addDraft(draft("first"), false);
		// An update (true) of a draft that has no ID of this user's answers null, as does the
		// update of the other user's draft below.
		assertNull(users.addDraft(draft("stolen"), true));
		Draft update = draft("second");
		update.setID(mine.getID());
		users.addDraft(update, true);
		update = draft("third");
		update.setID(other.getID());
		assertNull(users.addDraft(update, true));
		List<ModelDraft> drafts = users.getDrafts();
		assertEquals(1, drafts.size());
		// Only the draft of the user signed in last is listed, holding the second question.
		assertEquals(Arrays.asList(mine.getID(), 5, "second"), Arrays.asList(drafts.get(0).getDraft().getID(), drafts.get(0).getDraft().getType(),
				((FAQ) drafts.get(0).getDraft().getData()).getQuestion()));

		PrefServiceImpl prefs = call(new PrefServiceImpl());
		PrefPersonal personal = prefs.getPreferences().getPrefPersonal();
		personal.getPrefGeneral().setSignature("sig");
		prefs.writePrefPersonal(0, personal);
		assertEquals("sig", prefs.getPreferences().getPrefPersonal().getPrefGeneral().getSignature());
		PrefGlobal global = prefs.getPreferences().getPrefCustomer();
		global.getPrefGeneral().setDefaultPriority((short) 3);
		// Role 2 cannot write customer preferences. After signing in as role 1, the same object is
		// written and read back.
		assertNull(prefs.writePrefCustomer(0, global));
		signIn(cid, 1);
		prefs.writePrefCustomer(0, global);
		assertEquals(3, prefs.getPreferences().getPrefCustomer().getPrefGeneral().getDefaultPriority());

		TicketServiceImpl tickets = call(new TicketServiceImpl());
		// Adds two comments on ticket 7: a visible one by the user and a hidden one by user -1.
		// With false both are listed; with true only the visible one.
		exec("INSERT INTO fm_comment (comment_id_c, ticket_id_c, customer_id_c, user_id_c, comment_date_c, content_c, visible_c) VALUES (?, 7, ?, ?, NOW(), 'seen', 1), "
				+ "(?, 7, ?, -1, NOW(), 'internal', 0)", Dao.nextID(), cid, user.getId(), Dao.nextID(), cid);
		assertEquals(2, tickets.getAllTicketComments(7, false).size());
		assertEquals("seen", tickets.getAllTicketComments(7, true).get(0).getComment());
		assertEquals(1, tickets.getAllTicketComments(7, true).size());
		// Clearing the session signs the user out, after which no comments are returned.
		session.session.clear();
		assertNull(tickets.getAllTicketComments(7, false));
	}

	/**
	 * Builds a draft of type 5 holding an FAQ with the given question, which the tests read back.
	 */
	private static Draft draft(String question) {
		FAQ faq = new FAQ();
		faq.setQuestion(question);
		Draft draft = new Draft();
		draft.setType(5);
		draft.setName("5");
		draft.setData(faq);
		return draft;
	}
}
