package com.common.client.ui;

import com.extjs.gxt.ui.client.widget.MessageBox;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.StatusCodeException;

/**
 * A callback that hands a result to doSuccess; on failure it reloads the page when the session has ended (the
 * server answers 401 or 403, the page then asks for a login again) and else shows the error.
 */
public abstract class LogoutCallback<T> implements AsyncCallback<T> {

	public abstract void doSuccess(T result);

	public void onSuccess(T result) {
		doSuccess(result);
	}

	public void onFailure(Throwable caught) {
		if (caught instanceof StatusCodeException) {
			int code = ((StatusCodeException) caught).getStatusCode();
			if (code == 401 || code == 403) {
				Window.Location.reload();
				return;
			}
		}
		MessageBox.alert("Error", caught.getMessage(), null);
	}
}
