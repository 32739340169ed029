/*
 * Offers two imports that share the update-existing check box. The CSV path posts the form as
 * multipart to userImport. On the form's Submit event it fetches the session's attaches and reads
 * the first one's name as the result key and its display name as warnings. The directory path
 * calls ImportService.importUsers and passes the returned key to showResult without warnings.
 */
package com.fentenia.web.client.customer;

import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.FileUploadField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.fentenia.data.Attach;
import com.fentenia.data.UserImportAD.UserImportAdOption;
import com.fentenia.web.client.AppConstants;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

/**
 * The user import (administrator's preferences): a CSV file sent to UserImportServlet, whose result the session
 * keeps (MainService.getAttaches), or the users of the directory server the server's settings name.
 */
public class UserImportPanel extends FormPanel {
	private final AppConstants c = AppGlobal.getAppConstants();
	private final TextField<String> delimiter = new TextField<String>();
	private final CheckBox update = new CheckBox();

	public UserImportPanel() {
		setHeaderVisible(false);
		setBodyBorder(false);
		setLabelWidth(120);
		setFieldWidth(300);
		// A multipart POST is needed to carry the file, named "file", in the body.
		setEncoding(Encoding.MULTIPART);
		setMethod(Method.POST);
		FileUploadField file = new FileUploadField();
		file.setName("file");
		file.setFieldLabel(c.csvFile());
		add(file);
		delimiter.setFieldLabel(c.delimiter());
		// Comma is the default delimiter; the user may change it before each import.
		delimiter.setValue(",");
		add(delimiter);
		update.setFieldLabel("");
		update.setLabelSeparator("&nbsp;");
		update.setBoxLabel(c.updateExistingUsers());
		add(update);
		addButton(new Button(c.importCsv(), new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent ce) {
				// the servlet reads its options from the query, the file from the multipart body
				setAction("userImport?delimiter=" + URL.encodeQueryString(delimiter.getValue() == null ? "" : delimiter.getValue())
						+ "&update_existing_users=" + update.getValue());
				// The action is rebuilt just before each submit, so it holds the current delimiter
				// and check box state.
				submit();
			}
		}));
		addButton(new Button(c.importDirectory(), new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent ce) {
				UserImportAdOption option = new UserImportAdOption();
				option.setUpdateExistingUsers(update.getValue());
				ServiceProvider.getInstance().getImportService().importUsers(option, new AsyncCallback<String>() {
					public void onFailure(Throwable caught) {
						AppGlobal.handleRequestException(caught);
					}

					public void onSuccess(String result) {
						showResult(result, null);
					}
				});
			}
		}));
		// Fires once the upload's response has come, so the result is only read from the session
		// then.
		addListener(Events.Submit, new Listener<BaseEvent>() {
			public void handleEvent(BaseEvent be) {
				ServiceProvider.getInstance().getMainService().getAttaches(new AsyncCallback<List<Attach>>() {
					public void onFailure(Throwable caught) {
						AppGlobal.handleRequestException(caught);
					}

					public void onSuccess(List<Attach> result) {
						// No attach means no result was kept, which is reported as a failure.
						if (result == null || result.isEmpty())
							showResult("failed", null);
						else
							showResult(result.get(0).getName(), result.get(0).getDisplayName());
					}
				});
			}
		});
	}

	/** The importer's result key (or its own text) and its warnings. */
	private void showResult(String result, String warnings) {
		// Known keys map to their texts, and "failed" counts as import_user_failed. Any other
		// string is shown as it stands, e.g. an importer's own message.
		String text = "import_user_succeed".equals(result) ? c.importUserSucceed()
				: "import_user_partly_failed".equals(result) ? c.importUserPartlyFailed()
				: "import_user_failed".equals(result) || "failed".equals(result) ? c.importUserFailed() : result;
		// Warnings, when present, follow the text on a new line.
		AppGlobal.alert(warnings == null ? text : text + "\n" + warnings);
	}
}
