/*
 * Serves the sign-in screens' remote calls: customer lookups, end-user registration, account and
 * e-mail validation, password reset and password change. Link keys are decoded by readKey and
 * resolved to a user by keyUser. checkWebClientAccess and checkResetKey store the named user's
 * customer and user ids in the session. validateUser and resetPassword reload that user from those
 * ids, so they must follow one of these checks in the same session. Actions report "succeed" or
 * "failed", or throw a ClientException with a short code.
 */
package com.fentenia.web.server;

import com.common.client.data.AppEdition;
import com.common.client.data.ClientException;
import com.common.server.CommonServlet;
import com.fentenia.data.Customer;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.server.UserDao;
import com.fentenia.server.mail.EmailEngine;
import com.fentenia.util.SimpleEncrypt;
import com.fentenia.web.client.LoginService;

import java.util.Date;

import javax.servlet.http.HttpSession;

/**
 * The help desk page's start and sign-in screens (helpdesk/login). The keys of the links the screens open
 * (account validation, web-client access, password reset) are SimpleEncrypt tokens of "customer id, user id, time"
 * (createKey); the e-mail validation key of the end-user profile also holds the address: "customer id, user id,
 * address, time". A reset key is good for a day. The user a reset or web-client key named is kept in the session
 * for the password that follows.
 */
public class LoginServiceImpl extends RemoteServiceBase implements LoginService {
	private static final long serialVersionUID = 1L;
	/**
	 * Session attribute holding the customer id and user id of the user named by the last reset or
	 * web-client key.
	 */
	private static final String RESET_USER = "RESET_USER";
	/**
	 * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
	 */
	private static final long RESET_KEY_TIME = 24L * 3600 * 1000;

	/** The key of a link naming a user of a customer. */
	public static String createKey(long customerId, long userId) {
		// The fields are tab-separated so readKey can split them back into exactly three. The
		// current time lets keyUser check the key's age.
		return SimpleEncrypt.getInstance().strCode(customerId + "\t" + userId + "\t" + System.currentTimeMillis());
	}

	/** The fields of a key, or null when it is none or has another number of fields. */
	private static String[] readKey(String k, int fields) {
		String text = k == null ? null : SimpleEncrypt.getInstance().strDecode(k);
		String[] f = text == null ? null : text.split("\t");
		// The field count must match exactly, so a four-field e-mail key is refused where a
		// three-field user key is expected, and the reverse.
		return f != null && f.length == fields ? f : null;
	}

	/** The user a key of createKey names, made at most maxAge ms ago; refused as "invalid_url" else. */
	private static User keyUser(String k, long maxAge) {
		String[] f = readKey(k, 3);
		try {
			// The age is the current time minus the key's time field. With a maxAge of
			// Long.MAX_VALUE, as the account and web-client checks pass, no key is too old. A key
			// that is too old, or that names no user, falls through to the exception; a
			// non-numeric field is logged first.
			User user = f == null || System.currentTimeMillis() - Long.parseLong(f[2]) > maxAge ? null
					: DaoManager.getInstance().getUserDao(Long.parseLong(f[0])).getUser(Long.parseLong(f[1]));
			if (user != null)
				return user;
		} catch (NumberFormatException e) {
			_logger.info("Bad key: " + k);
		}
		throw new ClientException("invalid_url");
	}

	public AppEdition getAppEdition() {
		CommonServlet.Config config = CommonServlet.getConfig();
		return new AppEdition(config.getEdition(), config.isHostedEdition());
	}

	public Customer getCustomerByURL(String urlTail) {
		return DaoManager.getInstance().getCustomerDao().getCustomerByURL(urlTail);
	}

	public Customer getCustomerByHost(String domain) {
		return DaoManager.getInstance().getCustomerDao().getCustomerByDomain(domain);
	}

	public Customer getCustomer(long customerId) {
		return DaoManager.getInstance().getCustomerDao().getCustomer(customerId);
	}

	public PrefGlobal getCustomerPref(long customerId) {
		return DaoManager.getInstance().getPrefDao(customerId).getPrefCustomer();
	}

	public User checkWebClientAccess(String k) throws ClientException {
		// Web-client keys never expire but are refused once the user is validated, so such a link
		// works only until validateUser succeeds.
		User user = keyUser(k, Long.MAX_VALUE);
		if (user.isValidated())
			throw new ClientException("invalid_url");
		return keepResetUser(user);
	}

	public String validateUser(User user) {
		// Only the user whose ids the session holds can be validated, and only when the caller
		// names the same id. The stored copy, not the caller's object, is the one saved.
		User reset = getResetUser();
		if (reset == null || user == null || reset.getId() != user.getId())
			return "failed";
		reset.setValidated(true);
		return DaoManager.getInstance().getUserDao(reset.getCustomerID()).modifyUser(reset) != null ? "succeed" : "failed";
	}

	public User checkLogin(long customerId) {
		User user = getUser();
		// Returns the session's user only when it belongs to the given customer; a login under one
		// customer gives null for another.
		return user != null && user.getCustomerID() == customerId ? user : null;
	}

	public boolean serviceExpired() {
		Customer customer = getCustomer(getCustomerIDFromSession());
		// Expiry applies only in the hosted edition and only to customers with a deadline set; a
		// deadline in the past means expired.
		return CommonServlet.getConfig().isHostedEdition() && customer != null && customer.getDeadLine() != null
				&& customer.getDeadLine().before(new Date());
	}

	public String register(long customerId, User user) throws ClientException {
		PrefGlobal pref = getCustomerPref(customerId);
		Customer customer = getCustomer(customerId);
		// Registration needs the customer, its preferences and their settings to be present, and
		// open registration switched on.
		if (customer == null || pref == null || pref.getPrefCustomerSettings() == null
				|| !pref.getPrefCustomerSettings().enableOpenRegister())
			throw new ClientException("registration_closed");
		// These fields are forced whatever the client sent: a new id, role 3 (end user), not
		// validated, not suspended, registered now.
		user.setId(0);
		user.setRole(3);
		user.setValidated(false);
		user.setSuspended(false);
		user.setRegisterDate(new Date());
		if (DaoManager.getInstance().getUserDao(customerId).addUser(user) == null)
			return "failed";
		// The user is already stored when the mail is sent, so a failed mail returns "failed" with
		// the account left in place.
		return EmailEngine.sendValidationMail(customer, user, DaoManager.getInstance().getCustomerDao().getPrimarySMTP(), true)
				? "succeed" : "failed";
	}

	public String validateRegisterUser(String vk) throws ClientException {
		// Registration keys never expire, and the user is marked validated each time the link is
		// used.
		User user = keyUser(vk, Long.MAX_VALUE);
		user.setValidated(true);
		return DaoManager.getInstance().getUserDao(user.getCustomerID()).modifyUser(user) != null ? "succeed" : "failed";
	}

	public String validateEmail(String k) throws ClientException {
		// The key's time field is not checked here. Success depends only on the DAO's answer for
		// that user and address, and every other outcome ends in invalid_url.
		String[] f = readKey(k, 4);
		try {
			if (f != null && DaoManager.getInstance().getUserDao(Long.parseLong(f[0])).validateEmail(Long.parseLong(f[1]), f[2]))
				return "succeed";
		} catch (NumberFormatException e) {
			_logger.info("Bad key: " + k);
		}
		throw new ClientException("invalid_url");
	}

	public String sendResetPasswordMail(long customerId, String nameOrEmail) throws ClientException {
		UserDao dao = DaoManager.getInstance().getUserDao(customerId);
		// The input is tried first as a login name, then as an e-mail address.
		User user = dao.getUser(nameOrEmail);
		if (user == null)
			user = dao.getUserByEmail(nameOrEmail);
		Customer customer = getCustomer(customerId);
		// A user without a primary e-mail cannot get the mail and is reported as not found.
		if (user == null || user.getPrimaryEmail() == null || customer == null)
			throw new ClientException("user_not_found");
		return EmailEngine.sendResetPasswordMail(customer, user, DaoManager.getInstance().getCustomerDao().getPrimarySMTP())
				? "succeed" : "failed";
	}

	public User checkResetKey(String k) throws ClientException {
		// Reset keys expire after RESET_KEY_TIME. A valid one also stores the user in the session
		// for resetPassword.
		return keepResetUser(keyUser(k, RESET_KEY_TIME));
	}

	public String resetPassword(String password) {
		// The user is reloaded from the ids a key check stored, so a reset needs an earlier
		// successful checkResetKey or checkWebClientAccess in the same session.
		User user = getResetUser();
		if (user == null || password == null)
			return "failed";
		user.setPassword(password);
		return DaoManager.getInstance().getUserDao(user.getCustomerID()).changePassword(user) != null ? "succeed" : "failed";
	}

	public String changePassword(String oldPassword, String newPassword) {
		User user = getUser();
		// A missing session user, a null new password and a mismatching old password all return
		// wrong_password.
		if (user == null || newPassword == null || !user.getPassword().equals(oldPassword))
			return "wrong_password";
		UserDao dao = DaoManager.getInstance().getUserDao(user.getCustomerID());
		user.setPassword(newPassword);
		// -1 is written as the password expiry time. Both the password change and the user update
		// must succeed for "succeed".
		user.setPasswordExpireTime(-1);
		return dao.changePassword(user) != null && dao.modifyUser(user) != null ? "succeed" : "failed";
	}

	private User keepResetUser(User user) {
		// getSession(true) creates a session if none exists. Only the two ids are stored, and
		// getResetUser reloads the user from them.
		HttpSession session = getThreadLocalRequest().getSession(true);
		session.setAttribute(RESET_USER, new long[] {user.getCustomerID(), user.getId()});
		return user;
	}

	private User getResetUser() {
		// getSession(false) does not create a session; with no session, or no stored ids, there is
		// no reset user.
		HttpSession session = getThreadLocalRequest().getSession(false);
		long[] ids = session == null ? null : (long[]) session.getAttribute(RESET_USER);
		return ids == null ? null : DaoManager.getInstance().getUserDao(ids[0]).getUser(ids[1]);
	}
}
