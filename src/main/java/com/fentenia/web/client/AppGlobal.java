package com.fentenia.web.client;

import java.util.Date;

import com.common.client.data.AppEdition;
import com.common.client.data.ClientException;
import com.common.client.ui.ClientState;
import com.fentenia.data.Customer;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.PrefPersonal;
import com.fentenia.data.User;
import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.TimeZone;
import com.google.gwt.user.client.Window;

/**
 * What the whole help desk client shares: the server's edition, the customer, the signed-in user and the preferences
 * (set by the start chain of HelpDesk), the texts, and small helpers for the page URL, dates and messages.
 */
public final class AppGlobal {

	/** Date formats: date only, with minutes, with seconds. */
	public enum DateFormat {
		YMD("yyyy-MM-dd"), YMD_HM("yyyy-MM-dd HH:mm"), YMD_HMS("yyyy-MM-dd HH:mm:ss");

		private final String pattern;

		private DateFormat(String pattern) {
			this.pattern = pattern;
		}
	}

	private static AppConstants constants;
	private static AppEdition edition;
	private static Customer customer;
	private static User currentUser;
	private static PrefGlobal prefCustomer;
	private static PrefPersonal prefPersonal;

	private AppGlobal() {
	}

	public static AppConstants getAppConstants() {
		if (constants == null) {
			constants = GWT.create(AppConstants.class);
		}
		return constants;
	}

	public static AppEdition getEdition() {
		return edition;
	}

	/** Also tells ClientState, which answers the edition questions (hosted, SSL). */
	public static void setEdition(AppEdition appEdition) {
		edition = appEdition;
		ClientState.getInstance().setAppEdition(appEdition);
	}

	public static Customer getCustomer() {
		return customer;
	}

	public static void setCustomer(Customer c) {
		customer = c;
	}

	public static User getCurrentUser() {
		return currentUser;
	}

	public static void setCurrentUser(User user) {
		currentUser = user;
	}

	public static PrefGlobal getPrefCustomer() {
		return prefCustomer;
	}

	public static void setPrefCustomer(PrefGlobal pref) {
		prefCustomer = pref;
	}

	public static PrefPersonal getPrefPersonal() {
		return prefPersonal;
	}

	public static void setPrefPersonal(PrefPersonal pref) {
		prefPersonal = pref;
	}

	/** A message the user must close before the page goes on (e.g. before a redirect). */
	public static void alert(String message) {
		Window.alert(message);
	}

	public static void assign(String url) {
		Window.Location.assign(url);
	}

	/** A parameter of the page's query string, null when absent. */
	public static String getParameter(String name) {
		return Window.Location.getParameter(name);
	}

	/** The page's address without query and anchor, e.g. http://host/helpdesk.html. */
	public static String getServerURL() {
		return Window.Location.getProtocol() + "//" + Window.Location.getHost() + Window.Location.getPath();
	}

	/** The folder of the page, ending with "/". */
	public static String getBaseURL() {
		return GWT.getHostPageBaseURL();
	}

	/** A failed call: an error the server reports (ClientException) shows its message, any other the error. */
	public static void handleRequestException(Throwable caught) {
		alert(caught instanceof ClientException ? caught.getMessage() : getAppConstants().error() + ": " + caught);
	}

	/** The date in the signed-in user's time zone. */
	public static String formatDate(Date date, DateFormat format) {
		return formatDate(date, format, true);
	}

	/**
	 * @param userTimeZone in the signed-in user's time zone (its offset from UTC) when true, else in the browser's
	 * @return "" for no date
	 */
	public static String formatDate(Date date, DateFormat format, boolean userTimeZone) {
		if (date == null) {
			return "";
		}
		DateTimeFormat f = DateTimeFormat.getFormat(format.pattern);
		if (userTimeZone && currentUser != null && currentUser.getTimezoneID() != null) {
			return f.format(date, TimeZone.createTimeZone(-currentUser.getTimezoneOffset()));
		}
		return f.format(date);
	}

	/** The name of a ticket priority: 0 low, 1 normal, 2 high, 3 urgent. */
	public static String getPriorityLabel(short priority) {
		switch (priority) {
		case 0:
			return getAppConstants().priorityLow();
		case 1:
			return getAppConstants().priorityNormal();
		case 2:
			return getAppConstants().priorityHigh();
		case 3:
			return getAppConstants().priorityUrgent();
		default:
			return getAppConstants().unknown();
		}
	}

	/** The text of an HTML fragment: tags removed, the common entities turned back into characters. */
	public static String stripTags(String html) {
		if (html == null) {
			return null;
		}
		return html.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&amp;", "&");
	}
}
