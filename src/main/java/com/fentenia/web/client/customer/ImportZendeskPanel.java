/*
 * Works in two steps. Get views sends the Zendesk address, e-mail and password to
 * ImportService.getZendeskViews and adds a check box for each returned view. Import sends the same
 * credentials with the checked views to importZendesk. The credentials are read from the fields at
 * each click, so they may change between the steps.
 */
package com.fentenia.web.client.customer;

import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.fentenia.data.TicketView;
import com.fentenia.web.client.AppConstants;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The Zendesk import (act=import&from=zendesk): the address, account and password of a Zendesk, then the views whose
 * tickets to import (with its groups, organizations and users) into the customer of the session.
 */
public class ImportZendeskPanel extends FormPanel {
	private final AppConstants c = AppGlobal.getAppConstants();
	private final TextField<String> server = new TextField<String>();
	private final TextField<String> email = new TextField<String>();
	private final TextField<String> password = new TextField<String>();
	/**
	 * Parallel to views: the box at index i stands for the view at index i, which doImport relies
	 * on.
	 */
	private final List<CheckBox> viewBoxes = new ArrayList<CheckBox>();
	private final List<TicketView> views = new ArrayList<TicketView>();
	private final Button importButton;

	public ImportZendeskPanel() {
		setHeadingText("Zendesk");
		setFrame(true);
		setWidth(480);
		setLabelWidth(120);
		setFieldWidth(300);
		server.setFieldLabel(c.zendeskAddress());
		email.setFieldLabel(c.labelEmail());
		password.setFieldLabel(c.labelPassword());
		password.setPassword(true);
		add(server);
		add(email);
		add(password);
		addButton(new Button(c.getViews(), new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent ce) {
				getViews();
			}
		}));
		importButton = new Button(c.importTickets(), new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent ce) {
				doImport();
			}
		});
		// Stays off until a fetch returns at least one view.
		importButton.disable();
		addButton(importButton);
	}

	private void getViews() {
		ServiceProvider.getInstance().getImportService().getZendeskViews(server.getValue(), email.getValue(), password.getValue(),
				new AsyncCallback<List<TicketView>>() {
					public void onFailure(Throwable caught) {
						AppGlobal.handleRequestException(caught);
					}

					public void onSuccess(List<TicketView> result) {
						// Boxes of an earlier fetch are removed first, so each successful fetch,
						// even one that returns null, starts from no views.
						for (CheckBox box : viewBoxes)
							remove(box);
						viewBoxes.clear();
						views.clear();
						if (result == null) {
							AppGlobal.alert(c.zendeskFailed());
							return;
						}
						for (TicketView view : result) {
							CheckBox box = new CheckBox();
							// Only the first box carries the views label and ':'. The rest get an
							// empty label and a blank separator so they line up under it.
							box.setFieldLabel(viewBoxes.isEmpty() ? c.zendeskViews() : "");
							box.setLabelSeparator(viewBoxes.isEmpty() ? ":" : "&nbsp;");
							// A view without a title shows its id instead, e.g. #12.
							box.setBoxLabel(view.getTitle() == null ? "#" + view.getId() : view.getTitle());
							viewBoxes.add(box);
							views.add(view);
							add(box);
						}
						// Lays the form out again so boxes added after rendering show.
						layout();
						importButton.setEnabled(!views.isEmpty());
					}
				});
	}

	private void doImport() {
		List<TicketView> selected = new ArrayList<TicketView>();
		for (int i = 0; i < viewBoxes.size(); i++)
			if (viewBoxes.get(i).getValue())
				selected.add(views.get(i));
		// Off while the import runs so it can't be started twice; both callbacks turn it back on.
		importButton.disable();
		ServiceProvider.getInstance().getImportService().importZendesk(server.getValue(), email.getValue(), password.getValue(), selected,
				new AsyncCallback<String>() {
					public void onFailure(Throwable caught) {
						importButton.enable();
						AppGlobal.handleRequestException(caught);
					}

					public void onSuccess(String result) {
						importButton.enable();
						AppGlobal.alert("succeed".equals(result) ? c.importFinished() : c.error());
					}
				});
	}
}
