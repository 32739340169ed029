package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.PrefPersonal;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * A page of preferences. applySettings() writes what the page shows into the preferences AppGlobal holds and saves a
 * section of them through PrefService; applyCallback() runs once the server saved it.
 */
public abstract class PrefPanel extends ContentPanel {

	public abstract void applySettings();

	protected void applyCallback() {
	}

	/** Saves a section of the user's own preferences: 0 general, 1 appearance, 2 dashboard. */
	protected void applyPersonalSettings(int section) {
		ServiceProvider.getInstance().getPrefService().writePrefPersonal(section, AppGlobal.getPrefPersonal(), new Saved<PrefPersonal>());
	}

	/** Saves a section of the customer's preferences: 0 general, 1 permission, 2 customer settings. */
	protected void applyGlobalSettings(int section) {
		ServiceProvider.getInstance().getPrefService().writePrefCustomer(section, AppGlobal.getPrefCustomer(), new Saved<PrefGlobal>());
	}

	private class Saved<T> implements AsyncCallback<T> {
		public void onFailure(Throwable caught) {
			AppGlobal.handleRequestException(caught);
		}

		public void onSuccess(T result) {
			if (result == null) {
				AppGlobal.alert(AppGlobal.getAppConstants().saveFailed());
			} else {
				AppGlobal.alert(AppGlobal.getAppConstants().settingsSaved());
				applyCallback();
			}
		}
	}
}
