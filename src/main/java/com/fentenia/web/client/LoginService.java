package com.fentenia.web.client;

import com.common.client.data.AppEdition;
import com.common.client.data.ClientException;
import com.fentenia.data.Customer;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.User;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/**
 * What the help desk page asks before and around signing in: the edition, the customer of the URL and its
 * preferences, the signed-in user, and the sign-in screens (registration, validation links, password reset and
 * change). Passwords travel as the MD5 hex the stored passwords hold. A failure the page tells by its message (e.g.
 * "invalid_url") travels as ClientException.
 */
@RemoteServiceRelativePath("login")
public interface LoginService extends RemoteService {

	AppEdition getAppEdition();

	Customer getCustomerByURL(String urlTail);

	Customer getCustomerByHost(String domain);

	Customer getCustomer(long customerId);

	PrefGlobal getCustomerPref(long customerId);

	/** The user a web-client link (act=web-client&k=) names, allowed to create its password; "invalid_url" else. */
	User checkWebClientAccess(String k) throws ClientException;

	/** Validates the account of the web-client link's user once its password is set: "succeed" or "failed". */
	String validateUser(User user);

	/** The signed-in user of the session when it belongs to the customer, else null. */
	User checkLogin(long customerId);

	/** Whether the hosted service of the session's customer has ended. */
	boolean serviceExpired();

	/** Registers an end user of the customer (open registration only) and mails the account's validation link. */
	String register(long customerId, User user) throws ClientException;

	/** Validates the account of a validation link (act=validate&vk=): "succeed"; "invalid_url" else. */
	String validateRegisterUser(String vk) throws ClientException;

	/** Validates the address of an e-mail validation link (act=ev&k=): "succeed"; "invalid_url" else. */
	String validateEmail(String k) throws ClientException;

	/** Mails the reset link (act=reset-password&k=) to the user of that name or address: "succeed". */
	String sendResetPasswordMail(long customerId, String nameOrEmail) throws ClientException;

	/** The user a reset link names, allowed to set its password; "invalid_url" else. */
	User checkResetKey(String k) throws ClientException;

	/** Sets the password of the user a reset or web-client link named in this session: "succeed" or "failed". */
	String resetPassword(String password);

	/** Changes the signed-in user's password: "succeed" or "wrong_password". */
	String changePassword(String oldPassword, String newPassword);
}
