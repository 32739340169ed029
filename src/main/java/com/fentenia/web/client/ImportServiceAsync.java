/*
 * Asynchronous GWT RPC interface for an import service: user imports from a named CSV file or from
 * AD options, and Zendesk calls that list ticket views for a server account and import a given
 * list of views, with results returned through AsyncCallback.
 */
package com.fentenia.web.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.TicketView;
import com.fentenia.data.UserImportAD.UserImportAdOption;
import com.fentenia.data.UserImportCsv.UserImportCsvOption;

import java.util.List;

public interface ImportServiceAsync {

	void importUsers(String filename, UserImportCsvOption userOption, AsyncCallback<String> callback);
	void importUsers(UserImportAdOption userOption, AsyncCallback<String> callback);
	void getZendeskViews(String server, String email, String password, AsyncCallback<List<TicketView>> callback);
	void importZendesk(String server, String email, String password, List<TicketView> views, AsyncCallback<String> callback);
}
