package com.fentenia.web.server;

import static org.junit.Assert.*;

import com.common.client.data.ClientException;
import com.common.server.DBUtils;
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
import com.fentenia.web.client.data.ModelDraft;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

import com.google.gwt.user.server.rpc.AbstractRemoteServiceServlet;

/** The rules and error paths of the main panels' services (main, user, ticket, pref), called as the container calls them. */
public class MainPanelServicesTest {
	private final Map<String, Object> session = new HashMap<String, Object>();

	/** The service with a request whose session is this test's map. */
	private <T extends RemoteServiceBase> T call(T service) throws Exception {
		ClassLoader cl = getClass().getClassLoader();
		final HttpSession s = (HttpSession) Proxy.newProxyInstance(cl, new Class<?>[] {HttpSession.class}, (p, m, a) ->
				m.getName().equals("getAttribute") ? session.get(a[0]) : m.getName().equals("removeAttribute") ? session.remove(a[0]) : null);
		HttpServletRequest r = (HttpServletRequest) Proxy.newProxyInstance(cl, new Class<?>[] {HttpServletRequest.class},
				(p, m, a) -> m.getName().equals("getSession") ? s : null);
		Field f = AbstractRemoteServiceServlet.class.getDeclaredField("perThreadRequest");
		f.setAccessible(true);
		ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();
		request.set(r);
		f.set(service, request);
		return service;
	}

	private User signIn(long cid, int role) {
		User user = new User();
		user.setName("u" + System.nanoTime());
		user.setRole(role);
		user = DaoManager.getInstance().getUserDao(cid).addUser(user);
		session.put("CUSTOMER_ID", cid);
		session.put("USER_NAME", user.getName());
		return user;
	}

	private static void refused(String message, Callable<?> call) throws Exception {
		try {
			call.call();
			fail(message);
		} catch (ClientException e) {
			assertEquals(message, e.getMessage());
		}
	}

	private static Customer customer(long id, String name, String site) {
		Customer c = new Customer();
		c.setId(id);
		c.setName(name);
		c.setUrlTail(site);
		c.setStatus((short) 1);
		c.setDataSource(id == 0 ? "ds" : null);
		return c;
	}

	@Test
	public void theRootAddsEditsAndFindsCustomersAndTheUsedNamesAreRefused() throws Exception {
		final MainServiceImpl main = call(new MainServiceImpl());
		String n = "i17" + System.nanoTime();
		signIn(0, 1);
		assertNull(main.addCustomer(customer(0, n, n)));
		assertTrue(main.getDataSources().isEmpty());
		assertNull(main.getCustomers(new BasePagingLoadConfig(0, 10), null));

		signIn(0, 0);
		assertEquals(Arrays.asList("ds"), main.getDataSources());
		Customer added = main.addCustomer(customer(0, n, n));
		main.addCustomer(customer(0, n + "b", n + "b"));
		refused("customer_exist", () -> main.addCustomer(customer(0, n, "x" + n)));
		refused("url_used", () -> main.addCustomer(customer(0, "x" + n, n)));
		refused("url_used", () -> main.addCustomer(customer(added.getId(), n, n + "b")));

		CustomerDao dao = DaoManager.getInstance().getCustomerDao();
		Customer stored = dao.getCustomer(added.getId());
		stored.setTitle("Desk " + n);
		dao.updateCustomer(stored);
		Customer edit = customer(added.getId(), n + "c", "c" + n);
		edit.setStatus((short) 2);
		main.addCustomer(edit);
		stored = dao.getCustomer(added.getId());
		assertEquals(Arrays.asList(n + "c", "c" + n, (short) 2, "Desk " + n, "ds"),
				Arrays.asList(stored.getName(), stored.getUrlTail(), stored.getStatus(), stored.getTitle(), stored.getDataSource()));

		CustomerSearchCondition condition = new CustomerSearchCondition();
		condition.setName(n + "b");
		assertEquals(n + "b", main.getCustomers(new BasePagingLoadConfig(0, 10), condition).getData().get(0).getName());
		assertEquals(1, main.getCustomers(new BasePagingLoadConfig(0, 10), condition).getTotalLength());
	}

	@Test
	public void administratorsChangeTheHolidaysOfTheirCustomerAndUploadResultsAreTakenOnce() throws Exception {
		final MainServiceImpl main = call(new MainServiceImpl());
		long cid = Dao.nextID();
		final Holiday holiday = new Holiday();
		holiday.setDate(new Date(86400000L * 20000));
		signIn(cid, 2);
		assertNull(main.addHoliday(holiday));
		signIn(cid, 1);
		assertNotNull(main.addHoliday(holiday));
		refused("holiday_exists", () -> main.addHoliday(holiday));
		assertEquals(1, main.getHolidays().size());
		signIn(cid, 2);
		assertFalse(main.removeHolidays(Collections.singletonList(holiday)));
		signIn(cid, 1);
		assertTrue(main.removeHolidays(Collections.singletonList(main.getHolidays().get(0).getHoliday())));
		assertTrue(main.getHolidays().isEmpty());

		List<Attach> attaches = new ArrayList<Attach>();
		session.put("attaches", attaches);
		assertSame(attaches, main.getAttaches());
		assertNull(main.getAttaches());
	}

	@Test
	public void draftsPreferencesAndCommentsAreOfTheSignedInUser() throws Exception {
		final UserServiceImpl users = call(new UserServiceImpl());
		long cid = Dao.nextID();
		assertNull(users.addDraft(new Draft(), false));
		signIn(cid, 2);
		Draft other = draft("other");
		users.addDraft(other, false);
		User user = signIn(cid, 2);
		Draft mine = users.addDraft(draft("first"), false);
		assertNull(users.addDraft(draft("stolen"), true));
		Draft update = draft("second");
		update.setID(mine.getID());
		users.addDraft(update, true);
		update = draft("third");
		update.setID(other.getID());
		assertNull(users.addDraft(update, true));
		List<ModelDraft> drafts = users.getDrafts();
		assertEquals(1, drafts.size());
		assertEquals(Arrays.asList(mine.getID(), 5, "second"), Arrays.asList(drafts.get(0).getDraft().getID(), drafts.get(0).getDraft().getType(),
				((FAQ) drafts.get(0).getDraft().getData()).getQuestion()));

		PrefServiceImpl prefs = call(new PrefServiceImpl());
		PrefPersonal personal = prefs.getPreferences().getPrefPersonal();
		personal.getPrefGeneral().setSignature("sig");
		prefs.writePrefPersonal(0, personal);
		assertEquals("sig", prefs.getPreferences().getPrefPersonal().getPrefGeneral().getSignature());
		PrefGlobal global = prefs.getPreferences().getPrefCustomer();
		global.getPrefGeneral().setDefaultPriority((short) 3);
		assertNull(prefs.writePrefCustomer(0, global));
		signIn(cid, 1);
		prefs.writePrefCustomer(0, global);
		assertEquals(3, prefs.getPreferences().getPrefCustomer().getPrefGeneral().getDefaultPriority());

		TicketServiceImpl tickets = call(new TicketServiceImpl());
		Connection conn = DBUtils.getConnection();
		conn.createStatement().executeUpdate("INSERT INTO fm_comment (comment_id_c, ticket_id_c, customer_id_c, user_id_c, comment_date_c, content_c, visible_c) VALUES ("
				+ Dao.nextID() + ", 7, " + cid + ", " + user.getId() + ", NOW(), 'seen', 1), (" + Dao.nextID() + ", 7, " + cid + ", -1, NOW(), 'internal', 0)");
		conn.close();
		assertEquals(2, tickets.getAllTicketComments(7, false).size());
		assertEquals("seen", tickets.getAllTicketComments(7, true).get(0).getComment());
		assertEquals(1, tickets.getAllTicketComments(7, true).size());
		session.clear();
		assertNull(tickets.getAllTicketComments(7, false));
	}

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
