/*
 * Client-side asynchronous counterpart of LoginService; each call returns at once, and its result,
 * or a ClientException the service throws, reaches the callback.
 */
package com.fentenia.web.client;

import com.common.client.data.AppEdition;
import com.fentenia.data.Customer;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.User;
import com.google.gwt.user.client.rpc.AsyncCallback;

public interface LoginServiceAsync {

	void getAppEdition(AsyncCallback<AppEdition> callback);

	void getCustomerByURL(String urlTail, AsyncCallback<Customer> callback);

	void getCustomerByHost(String domain, AsyncCallback<Customer> callback);

	void getCustomer(long customerId, AsyncCallback<Customer> callback);

	void getCustomerPref(long customerId, AsyncCallback<PrefGlobal> callback);

	/**
	 * A refused link arrives in onFailure as a ClientException whose message is "invalid_url", not
	 * as a null user.
	 */
	void checkWebClientAccess(String k, AsyncCallback<User> callback);

	void validateUser(User user, AsyncCallback<String> callback);

	void checkLogin(long customerId, AsyncCallback<User> callback);

	void serviceExpired(AsyncCallback<Boolean> callback);

	void register(long customerId, User user, AsyncCallback<String> callback);

	void validateRegisterUser(String vk, AsyncCallback<String> callback);

	void validateEmail(String k, AsyncCallback<String> callback);

	void sendResetPasswordMail(long customerId, String nameOrEmail, AsyncCallback<String> callback);

	void checkResetKey(String k, AsyncCallback<User> callback);

	/**
	 * Acts on the user that checkResetKey or checkWebClientAccess named earlier in the same
	 * session, so one of those must succeed first.
	 */
	void resetPassword(String password, AsyncCallback<String> callback);

	/**
	 * Both values are MD5 hex; ChangePasswordPanel hashes them with LoginPanel.md5 before calling.
	 */
	void changePassword(String oldPassword, String newPassword, AsyncCallback<String> callback);
}
