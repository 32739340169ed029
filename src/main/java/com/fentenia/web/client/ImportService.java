/*
 * Declares the GWT RPC calls served under the relative path import: user imports from a CSV file
 * or by AD options, and Zendesk imports, where getZendeskViews returns the ticket views that
 * importZendesk takes.
 */
package com.fentenia.web.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.fentenia.data.TicketView;
import com.fentenia.data.UserImportAD.UserImportAdOption;
import com.fentenia.data.UserImportCsv.UserImportCsvOption;

import java.util.List;

/**
 * GWT RPC interface. Every method needs a matching ImportServiceAsync method taking an extra
 * AsyncCallback.
 */
@RemoteServiceRelativePath("import")
public interface ImportService extends RemoteService {

	String importUsers(String filename, UserImportCsvOption userOption);
	/**
	 * Overload of importUsers chosen by option type.
	 */
	String importUsers(UserImportAdOption userOption);
	List<TicketView> getZendeskViews(String server, String email, String password);
	String importZendesk(String server, String email, String password, List<TicketView> views);
}
