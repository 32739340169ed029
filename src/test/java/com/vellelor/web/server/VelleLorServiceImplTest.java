package com.vellelor.web.server;

import static com.allarel.server.TestDb.exec;
import static org.junit.Assert.*;

import com.common.server.CommonServlet;
import com.common.server.Dao;
import com.vellelor.web.shared.Announcement;
import com.vellelor.web.shared.HomeData;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Test;

public class VelleLorServiceImplTest {
	private final String oldConfig = System.getProperty(CommonServlet.CONFIG_PROPERTY);
	private final Map<String, Object> session = new HashMap<String, Object>();

	@After
	public void restore() {
		if (oldConfig == null)
			System.clearProperty(CommonServlet.CONFIG_PROPERTY);
		else
			System.setProperty(CommonServlet.CONFIG_PROPERTY, oldConfig);
	}

	static void settings(String text) throws Exception {
		File file = Files.createTempFile("home", ".properties").toFile();
		Files.write(file.toPath(), text.getBytes());
		System.setProperty(CommonServlet.CONFIG_PROPERTY, file.getPath());
	}

	/** A customer (site name "s" + id) with a user of each role: id+1 root .. id+4 end user. */
	static long customer() throws Exception {
		long id = Dao.nextID();
		exec("INSERT INTO customer_t (customer_id_c, customer_name_c, url_tail_c, title_c) VALUES (?,?,?,?)", id, "c" + id, "s" + id, "Desk " + id);
		for (int role = 0; role < 4; role++)
			exec("INSERT INTO user_t (id_c, customer_id_c, name_c, role_c) VALUES (?,?,?,?)", id + 1 + role, id, "u" + role, role);
		return id;
	}

	/** The service as the container calls it, in a request whose session is logged in as user (role) of customer, or none. */
	VelleLorServiceImpl service(long customer, int role) {
		session.clear();
		if (role >= 0) {
			session.put("CUSTOMER_ID", customer);
			session.put("USER_NAME", "u" + role);
		}
		final HttpSession httpSession = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpSession.class},
				(proxy, method, args) -> method.getName().equals("getAttribute") ? session.get(args[0])
						: method.getName().equals("invalidate") ? session.put("invalid", true) : null);
		final HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> session.isEmpty() ? null : httpSession);
		return new VelleLorServiceImpl() {
			{
				perThreadRequest = new ThreadLocal<HttpServletRequest>();
				perThreadRequest.set(request);
			}
		};
	}

	static Map<String, String> params(String... nameValues) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < nameValues.length; i += 2)
			map.put(nameValues[i], nameValues[i + 1]);
		return map;
	}

	@Test
	public void theUrlsCustomerSignsInOnlyItsOwnUsersWithTheirRoleAndEdition() throws Exception {
		settings("edition=MSP\nhosted.edition=true\n");
		long a = customer(), b = customer();
		// the page always sends cid, "0" without one in the URL: the site name still picks the customer
		HomeData data = service(a, -1).requiredData(params("cid", "0", "c", "s" + a));
		assertEquals(a, data.getCustomerId());
		assertEquals("Desk " + a, data.getTitle());
		assertFalse(data.isLogin());
		assertTrue(data.isMsp() && data.isHostEdition());
		data = service(a, 3).requiredData(params("cid", "0", "c", "s" + a));
		assertTrue(data.isLogin() && data.isEnd() && !data.isRoot() && !data.isAgent());
		assertEquals("u3", data.getUser());
		assertFalse(service(b, 1).requiredData(params("cid", "0", "c", "s" + a)).isLogin());
		assertFalse(service(a, 1).requiredData(params("cid", "0", "c", "nosuchsite")).isLogin());
		assertTrue(service(a, 2).requiredData(params("cid", String.valueOf(a))).isAgent());

		// what the home panel of each role counts, and the customer's facts an end user sees
		assertNotNull(service(a, 0).getSummary().get("customers"));
		assertEquals("[closed, onHold, open, resolved]", new java.util.TreeSet<String>(service(a, 3).getSummary().keySet()).toString());
		assertEquals("[name, site]", new java.util.TreeSet<String>(service(a, 3).getCustomerInfo().keySet()).toString());
		settings("edition=STANDARD\n");
		assertFalse(service(a, 0).requiredData(params("cid", String.valueOf(a))).isMsp());
		assertNotNull(service(a, 0).getSummary().get("assignedToMe"));
	}

	@Test
	public void announcementsStayWithTheirCustomerAndEndUsersSeeOnlyTheirs() throws Exception {
		long a = customer(), b = customer(), shown = Dao.nextID(), staff = Dao.nextID(), other = Dao.nextID();
		StringBuilder text = new StringBuilder();
		while (text.length() < 200)
			text.append("All may read this. ");
		String insert = "INSERT INTO fm_announcement (id_c, customer_id_c, title_c, content_c, type_c, status_c) VALUES (?,?,?,?,0,?)";
		exec(insert, shown, a, "shown", text + "End.", 1);
		exec(insert, staff, a, "staff", "Staff only.", 0);
		exec(insert, other, b, "other", "Of another customer.", 1);
		List<Announcement> news = service(a, 3).getNews();
		assertEquals(1, news.size());
		assertTrue(news.get(0).isSummary() && !news.get(0).getContent().contains("End."));
		assertTrue(service(a, 3).getAnnouncement(news.get(0)).getContent().endsWith("End."));
		Announcement ask = new Announcement();
		ask.setId(staff);
		assertNull(service(a, 3).getAnnouncement(ask));
		assertEquals("Staff only.", service(a, 1).getAnnouncement(ask).getContent());
		ask.setId(other);
		assertNull(service(a, 1).getAnnouncement(ask));
		assertEquals(2, service(a, 1).getNews().size());
	}

	@Test
	public void withoutLoginNothingIsShownLogoutEndsTheSessionAndTheProgramIsNotLicensed() throws Exception {
		long a = customer();
		VelleLorServiceImpl anonymous = service(a, -1);
		assertNull(anonymous.getSummary());
		assertNull(anonymous.getNews());
		assertNull(anonymous.getAnnouncement(new Announcement()));
		assertNull(anonymous.getCustomerInfo());
		assertNull(anonymous.getWelcome());
		assertEquals("succeed", service(a, 1).logout());
		assertEquals(Boolean.TRUE, session.get("invalid"));
		Map<String, String> info = service(a, 1).getEditionInfo();
		assertEquals("false", info.get("licensed"));
		assertEquals("1.0", info.get("helpdesk.version"));
	}
}
