/*
 * Tests the sign-in services through one shared Call whose session every service instance sees, by
 * way of called. Users are added with the password old and the expiry value 1000. Link keys come
 * from createKey or from encrypting tab-separated fields directly, which covers valid, old and
 * malformed links. Signing in only writes the session map; no servlet handles a login.
 */
package com.fentenia.web.server;

import static com.fentenia.server.TicketTestSupport.*;
import static org.junit.Assert.*;

import com.common.server.Dao;
import com.fentenia.data.Customer;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.PrefTechnician;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.server.TicketTestSupport.Call;
import com.fentenia.server.UserDao;
import com.fentenia.util.SimpleEncrypt;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

import org.junit.Test;

/** The rules and error paths of the sign-in services, called as the container calls them (with a session). */
public class LoginServiceImplTest {
	/**
	 * One Call per test instance. signIn changes its map, and every service reads that map through
	 * the request that called planted.
	 */
	private final Call session = new Call();
	/**
	 * Field initializers run in order, so session exists before login is bound to it.
	 */
	private final LoginServiceImpl login = call(new LoginServiceImpl());

	/** The service with a request in this test's session. */
	private <T extends RemoteServiceBase> T call(T service) {
		try {
			return called(service, session);
		} catch (Exception e) {
			// called throws checked exceptions, which a field initializer cannot declare, so they
			// are rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	private static User addUser(long cid, int role, boolean validated) {
		User user = new User();
		user.setName("u" + System.nanoTime());
		user.setRole(role);
		user.setPassword("old");
		user.setValidated(validated);
		user.setPasswordExpireTime(1000);
		return DaoManager.getInstance().getUserDao(cid).addUser(user);
	}

	private void signIn(User user) {
		session.login(user);
	}

	@Test
	public void linkKeysNameTheirUserAndBadOrOldOnesAreRefused() throws Exception {
		long cid = Dao.nextID();
		User user = addUser(cid, 3, false), other = addUser(cid, 3, false);
		UserDao dao = DaoManager.getInstance().getUserDao(cid);
		// The first resetPassword comes before any checkResetKey in this session and answers
		// failed. Once a key has been checked, the same call succeeds and stores the password.
		assertEquals("failed", login.resetPassword("new"));
		assertEquals(user.getName(), login.checkResetKey(LoginServiceImpl.createKey(cid, user.getId())).getName());
		assertEquals("succeed", login.resetPassword("new"));
		assertEquals("new", dao.getUser(user.getId()).getPassword());
		// Customer ID, user ID and a time 25 hours back, joined by tabs and encrypted. This key is
		// refused along with garbage, null, user -1 and a key with four fields.
		String old = SimpleEncrypt.getInstance().strCode(cid + "\t" + user.getId() + "\t" + (System.currentTimeMillis() - 25 * 3600 * 1000L));
		for (final String k : new String[] {old, "zz", null, LoginServiceImpl.createKey(cid, -1), SimpleEncrypt.getInstance().strCode(cid + "\t1\tx\t1")})
			refused("invalid_url", () -> login.checkResetKey(k));
		assertEquals("succeed", login.validateRegisterUser(old));

		assertFalse(login.checkWebClientAccess(LoginServiceImpl.createKey(cid, other.getId())).isValidated());
		assertEquals("failed", login.validateUser(user));
		assertEquals("succeed", login.validateUser(other));
		assertTrue(dao.getUser(other.getId()).isValidated());
		// After other is validated, the same access link is refused.
		refused("invalid_url", () -> login.checkWebClientAccess(LoginServiceImpl.createKey(cid, other.getId())));
		refused("invalid_url", () -> login.validateEmail(SimpleEncrypt.getInstance().strCode(cid + "\t" + user.getId() + "\tnone@x.example\t1")));
		refused("user_not_found", () -> login.sendResetPasswordMail(cid, user.getName()));
	}

	@Test
	public void registrationLoginCheckPasswordChangeAndPreferences() throws Exception {
		Customer customer = new Customer();
		customer.setName("reg" + System.nanoTime());
		customer.setUrlTail("r" + System.nanoTime());
		long cid = DaoManager.getInstance().getCustomerDao().addCustomer(customer).getId();
		final User user = addUser(cid, 2, true);
		// A new customer has open registration off until the preference is written, so the first
		// register is refused.
		refused("registration_closed", () -> login.register(cid, new User()));
		PrefGlobal pref = new PrefGlobal();
		pref.getPrefCustomerSettings().setEnableOpenRegister(true);
		DaoManager.getInstance().getPrefDao(cid).writePrefCustomer(2, pref);
		refused("already exists", () -> login.register(cid, user));
		User reg = new User();
		reg.setName("new" + cid);
		login.register(cid, reg);
		User stored = DaoManager.getInstance().getUserDao(cid).getUser("new" + cid);
		// A self-registered user gets role 3 and starts unvalidated.
		assertEquals(3, stored.getRole());
		assertFalse(stored.isValidated());

		// With no one signed in yet, preferences come back null.
		assertNull(call(new PrefServiceImpl()).getPreferences());
		signIn(user);
		// checkLogin answers null for any customer other than the session's.
		assertNull(login.checkLogin(cid + 1));
		// The user added with expiry value 1000 counts as expired until the password is changed
		// below.
		assertTrue(login.checkLogin(cid).isPasswordExpired());
		assertTrue(call(new PrefServiceImpl()).getPreferences().getPrefPersonal() instanceof PrefTechnician);
		assertEquals("wrong_password", login.changePassword("bad", "new"));
		assertEquals("succeed", login.changePassword("old", "new"));
		assertFalse(login.checkLogin(cid).isPasswordExpired());
		assertEquals("new", login.checkLogin(cid).getPassword());
	}

	@Test
	public void serviceExpiresOnTheHostedServiceAfterTheDeadlineAndSettingsAreReadAgainWhenChanged() throws Exception {
		Customer customer = new Customer();
		customer.setName("exp" + System.nanoTime());
		customer.setUrlTail("e" + System.nanoTime());
		customer.setEdition((short) 1);
		// The deadline is one day (86400000 ms) in the past.
		customer.setDeadLine(new Date(System.currentTimeMillis() - 86400000L));
		signIn(addUser(DaoManager.getInstance().getCustomerDao().addCustomer(customer).getId(), 1, true));
		// Pushes another configuration and returns its folder; the finally restores the one in
		// effect before.
		File config = new File(useConfig(""), "server.properties");
		try {
			boolean[] expired = new boolean[2];
			for (int i = 0; i < 2; i++) {
				FileWriter w = new FileWriter(config);
				w.write("hosted.edition=" + (i == 1) + "\n");
				w.close();
				// Each write gets a different modification time (1000000, then 2000000 ms), so the
				// server sees the file as changed and reads it again.
				config.setLastModified(1000000L * (i + 1));
				expired[i] = login.serviceExpired();
			}
			// The past deadline makes the service expire only once hosted.edition is true.
			assertArrayEquals(new boolean[] {false, true}, expired);
			assertTrue(login.getAppEdition().isHosted());
		} finally {
			restoreHome();
		}
	}
}
