/*
 * Lists the customer's holidays in a grid filled from MainService.getHolidays and keeps it current
 * by reloading after each add or remove. Add runs AddHolidayPanel in a modal window whose save
 * hook closes the window and reloads. Remove sends the Holiday objects of the selected rows to
 * removeHolidays.
 */
package com.fentenia.web.client.customer;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.fentenia.data.Holiday;
import com.fentenia.web.client.AppConstants;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.AddHolidayPanel;
import com.fentenia.web.client.data.ModelHoliday;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The customer's holidays (administrator's preferences): Add opens AddHolidayPanel in a window, Remove the selected. */
public class HolidayPanel extends ContentPanel {
	private final AppConstants c = AppGlobal.getAppConstants();
	private final ListStore<BeanModel> store = new ListStore<BeanModel>();
	private final Grid<BeanModel> grid;

	public HolidayPanel() {
		setHeaderVisible(false);
		setLayout(new FitLayout());
		// The column ids "date", "description" and "repeat" are read from each row's BeanModel, so
		// they must match the property names of ModelHoliday.
		grid = new Grid<BeanModel>(store, new ColumnModel(Arrays.asList(new ColumnConfig("date", c.date(), 120),
				new ColumnConfig("description", c.labelDescription(), 300), new ColumnConfig("repeat", c.repeatYearly(), 100))));
		add(grid);
		ToolBar bar = new ToolBar();
		bar.add(new Button(c.add(), new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent ce) {
				add();
			}
		}));
		bar.add(new Button(c.remove(), new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent ce) {
				remove();
			}
		}));
		setTopComponent(bar);
		// Loads at once, so the grid fills as soon as the panel is built, whether or not it is
		// shown yet.
		load();
	}

	private void load() {
		ServiceProvider.getInstance().getMainService().getHolidays(new AsyncCallback<List<ModelHoliday>>() {
			public void onFailure(Throwable caught) {
				AppGlobal.handleRequestException(caught);
			}

			public void onSuccess(List<ModelHoliday> result) {
				// Clears first so a reload replaces the rows instead of adding to them; a null
				// result leaves the grid empty.
				store.removeAll();
				if (result != null)
					store.add(BeanModelLookup.get().getFactory(ModelHoliday.class).createModel(result));
			}
		});
	}

	private void add() {
		final Window w = new Window();
		w.setHeadingText(c.tabHolidays());
		w.setWidth(450);
		w.setAutoHeight(true);
		w.setModal(true);
		// The anonymous subclass ties the panel's save hook to this window and grid: it closes the
		// window and reloads the list.
		final AddHolidayPanel panel = new AddHolidayPanel() {
			@Override
			protected void submitCallback() {
				w.hide();
				load();
			}
		};
		w.add(panel);
		w.addButton(new Button(c.save(), new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent ce) {
				// The window's Save only starts the panel's submit; the window closes later in
				// submitCallback.
				panel.doSubmit();
			}
		}));
		w.show();
	}

	private void remove() {
		List<Holiday> holidays = new ArrayList<Holiday>();
		for (BeanModel model : grid.getSelectionModel().getSelectedItems())
			holidays.add(((ModelHoliday) model.getBean()).getHoliday());
		// Nothing selected sends no request.
		if (holidays.isEmpty())
			return;
		ServiceProvider.getInstance().getMainService().removeHolidays(holidays, new AsyncCallback<Boolean>() {
			public void onFailure(Throwable caught) {
				AppGlobal.handleRequestException(caught);
			}

			public void onSuccess(Boolean result) {
				// Reloads whatever the Boolean says, so the grid shows what the server holds after
				// the call.
				load();
			}
		});
	}
}
