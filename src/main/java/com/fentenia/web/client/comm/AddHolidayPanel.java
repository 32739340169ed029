/*
 * A form for entering a holiday's date, description and yearly-repeat flag, prefilled from a given
 * Holiday if one is passed, and submitted as a new holiday through the main service. getHoliday
 * checks that a date is set and builds a fresh Holiday from the fields. doSubmit sends that
 * Holiday and, on success, calls submitCallback, an empty hook for subclasses.
 */
package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.DateField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.Holiday;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;

public class AddHolidayPanel extends LayoutContainer {

	/**
	 * Only read by loadHoliday to prefill the fields; getHoliday copies nothing from it.
	 */
	private Holiday holiday;

	private DateField dateField;
	private TextArea descArea;
	private CheckBox chkRepeat;

	public AddHolidayPanel() {
		this(null);
	}

	public AddHolidayPanel(Holiday holiday) {
		this.holiday = holiday;

		setStyleAttribute("padding", "3px");

		FormPanel form = new FormPanel();
		form.setHeaderVisible(false);
		form.setBorders(false);
		form.setStyleAttribute("backgroundColor", "white");
		form.setFieldWidth(300);

		dateField = new DateField();
		dateField.setFieldLabel(AppGlobal.getAppConstants().date());

		descArea = new TextArea();
		descArea.setFieldLabel(AppGlobal.getAppConstants().labelDescription());

		chkRepeat = new CheckBox();
		chkRepeat.setLabelSeparator("&nbsp;");
		chkRepeat.setFieldLabel("");
		chkRepeat.setBoxLabel(AppGlobal.getAppConstants().repeatYearly());

		form.add(dateField);
		form.add(descArea);
		form.add(chkRepeat);

		add(form);

		loadHoliday();
	}

	private void loadHoliday() {
		if (holiday == null)
			return;

		dateField.setValue(holiday.getDate());
		descArea.setValue(holiday.getDescription());
		chkRepeat.setValue(holiday.isRepeat());
	}

	/**
	 * Returns null after an alert when no date is chosen; description and repeat are taken as they
	 * are, empty or not.
	 */
	public Holiday getHoliday() {
		if (!checkDate())
			return null;

		Holiday h = new Holiday();
		h.setDate(dateField.getValue());
		h.setDescription(descArea.getValue());
		h.setRepeat(chkRepeat.getValue());

		return h;
	}

	private boolean checkDate() {
		if (dateField.getValue() == null) {
			AppGlobal.alert("Date required.");
			return false;
		}

		return true;
	}

	/**
	 * Always calls addHoliday, even when the panel was opened with an existing holiday.
	 */
	public void doSubmit() {
		Holiday holiday = getHoliday();
		if (holiday == null)
			return;

		ServiceProvider.getInstance().getMainService().addHoliday(holiday, new AsyncCallback<Holiday>() {

			@Override
			public void onFailure(Throwable cause) {
				// The constant is compared first, so a null message simply falls through to the
				// general handler; the holiday_exists message gets its own alert.
				if (("holiday_exists").equals(cause.getMessage()))
					AppGlobal.alert("Holiday already exists.");
				else
					AppGlobal.handleRequestException(cause);
			}

			@Override
			public void onSuccess(Holiday result) {
				if (result != null) {
					submitCallback();
				} else {
					AppGlobal.alert(AppGlobal.getAppConstants().addFailed());
				}
			}

		});
	}

	/**
	 * Runs only after the server returns a non-null holiday.
	 */
	protected void submitCallback() {

	}
}
