/*
 * Starts the desktop by asking the inventory service for the searchable fields of each table, and
 * builds the tabs only after they arrive, because the search bar's field list reads them. A null
 * answer, meaning nobody is signed in, sends the browser to helpdesk.html with the current query
 * string. The search tab holds a table list, a field list that is refilled whenever the table
 * changes, a value box and two buttons. Search replaces the result grid with one built by
 * GridFactory, and the other button opens the install wizard in a modal window. The alerts tab
 * loads a chart image and then fetches its image map.
 */
package com.allarel.web.client;

import com.allarel.inventory.InventoryObject;
import com.allarel.web.client.install.InstallSoftwareWizardPanel;
import com.allarel.web.client.search.tableview.GridFactory;
import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.extjs.gxt.ui.client.widget.Viewport;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.RowData;
import com.extjs.gxt.ui.client.widget.layout.RowLayout;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.RootPanel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Entry point of the desktop (index.html): for the signed-in user an inventory search whose results
 * show in the grid of their table, a button that opens the install/uninstall wizard, and the alerts
 * of the last week as a chart with its image map. A browser that is not signed in goes to the help
 * desk's login page.
 */
public class Desktop implements EntryPoint {
	/** The tables of the result grids, in the order the table list offers them. */
	private static final String[] TABLES = {"computer", "MOTHERBOARD", "PROCESSORS", "BIOS", "MONITOR", "HARDDISK",
			"CD_ROM", "POINTING_DEVICE", "SOUND", "USB_CONTROLLERS", "NETWORK_ADAPTER", "VIDEO", "KEYBOARD", "USB_HUBS",
			"SERIAL_PORT"};

	/**
	 * Read once here; AppGlobal creates the shared instance on first use.
	 */
	private final AppConstants constants = AppGlobal.getConstants();
	/**
	 * Field names for each table name, from getSearchFields; this is null until the first
	 * callback, so showFields must not run before build.
	 */
	private HashMap<String, ArrayList<String>> fields;
	private final ListBox table = new ListBox();
	private final ListBox field = new ListBox();
	private final TextField<String> value = new TextField<String>();
	/**
	 * Holds only the latest result grid; search empties it before adding a new one.
	 */
	private final LayoutContainer results = new LayoutContainer(new FitLayout());

	public void onModuleLoad() {
		ServiceProvider.getInstance().getInventoryService().getSearchFields(
				new LogoutCallback<HashMap<String, ArrayList<String>>>() {
					public void doSuccess(HashMap<String, ArrayList<String>> result) {
						if (result == null) {
							// Passes the query string on, so the login page receives the same
							// parameters as this page.
							Window.Location.assign("helpdesk.html" + Window.Location.getQueryString());
							return;
						}
						fields = result;
						build();
					}
				});
	}

	private void build() {
		TabPanel tabs = new TabPanel();
		TabItem search = new TabItem(constants.inventory_search());
		search.setLayout(new RowLayout());
		// RowData(1, 36) gives full width and 36 pixels of height; the results below get width 1
		// and height 1, which is all the remaining height.
		search.add(createSearchBar(), new RowData(1, 36));
		search.add(results, new RowData(1, 1));
		tabs.add(search);
		TabItem alerts = new TabItem(constants.alerts());
		alerts.add(createAlertChart());
		tabs.add(alerts);
		Viewport viewport = new Viewport();
		viewport.setLayout(new FitLayout());
		viewport.add(tabs);
		RootPanel.get().add(viewport);
	}

	private HorizontalPanel createSearchBar() {
		HorizontalPanel bar = new HorizontalPanel();
		bar.setSpacing(5);
		table.setName("table");
		// Items are added by text only, so each item's value equals its text and getValue returns
		// the table name itself, such as "BIOS".
		for (String name : TABLES) {
			table.addItem(name);
		}
		table.addChangeHandler(new ChangeHandler() {
			public void onChange(ChangeEvent event) {
				showFields();
			}
		});
		field.setName("field");
		value.setName("value");
		value.setEmptyText(constants.value());
		// Fills the field list once at start for the table selected then; later changes refill it
		// through the change handler.
		showFields();
		bar.add(table);
		bar.add(field);
		bar.add(value);
		bar.add(new Button(constants.search(), new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent ce) {
				search();
			}
		}));
		bar.add(new Button(constants.install_or_un_install_software(), new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent ce) {
				openWizard();
			}
		}));
		return bar;
	}

	/** The fields of the chosen table; only the computers can be listed without one. */
	private void showFields() {
		String name = table.getValue(table.getSelectedIndex());
		field.clear();
		// Only the computer table gets a leading "(all)" item with value "", which search sends as
		// an empty field; per InventoryService, only computers can be listed without a field.
		if ("computer".equals(name)) {
			field.addItem(constants.all(), "");
		}
		// A table with no entry in the map gets only the "(all)" item if it is the computer table,
		// and an empty list otherwise.
		ArrayList<String> list = fields.get(name);
		if (list != null) {
			for (String f : list) {
				field.addItem(f);
			}
		}
	}

	private void search() {
		final String name = table.getValue(table.getSelectedIndex());
		// An empty field list leaves the index at -1, so "" is sent instead of calling
		// getValue(-1).
		String f = field.getSelectedIndex() < 0 ? "" : field.getValue(field.getSelectedIndex());
		// A null value box becomes "", so the service never receives null as the value.
		ServiceProvider.getInstance().getInventoryService().search(name, f, value.getValue() == null ? "" : value.getValue(),
				new LogoutCallback<ArrayList<InventoryObject>>() {
					public void doSuccess(ArrayList<InventoryObject> list) {
						if (list == null) {
							// A null list means the session has ended; reloading runs onModuleLoad
							// again, which redirects to the login page when getSearchFields
							// answers null.
							Window.Location.reload();
							return;
						}
						results.removeAll();
						// name is captured as final, so the grid is built for the table chosen
						// when Search was pressed, even if the list has changed since then.
						results.add(GridFactory.makeGrid(name, list));
						results.layout();
					}
				});
	}

	private void openWizard() {
		final com.extjs.gxt.ui.client.widget.Window window = new com.extjs.gxt.ui.client.widget.Window();
		window.setHeadingHtml(constants.install_or_un_install_software());
		window.setSize(700, 600);
		window.setModal(true);
		window.setLayout(new FitLayout());
		// The wizard is an anonymous subclass so its outcome hooks can reach this window: success
		// hides the window and reports, while failure alerts and leaves the window open for
		// another try.
		window.add(new InstallSoftwareWizardPanel() {
			public void doOnSucceeded() {
				window.hide();
				MessageBox.info(constants.install_or_un_install_software(), constants.deploy_saved(), null);
			}

			public void doOnFailed() {
				MessageBox.alert(constants.error(), constants.deploy_failed(), null);
			}
		});
		window.show();
	}

	/** The alert chart of the last week; once drawn, its image map from the session makes each bar an area. */
	private LayoutContainer createAlertChart() {
		final LayoutContainer panel = new LayoutContainer();
		final Image chart = new Image();
		// The map is requested only once the image has loaded, after the chart servlet has drawn
		// it and left its map in the session; asking earlier could find no map yet.
		chart.addLoadHandler(new LoadHandler() {
			public void onLoad(LoadEvent event) {
				ServiceProvider.getInstance().getInventoryService().getImageMap("alertMap", new LogoutCallback<String>() {
					public void doSuccess(String map) {
						if (map != null) {
							panel.add(new HTML(map));
							// The mapID in the URL, the getImageMap key and the usemap target must
							// all be alertMap, or the areas do not attach to the drawn bars.
							chart.getElement().setAttribute("usemap", "#alertMap");
							panel.layout();
						}
					}
				});
			}
		});
		// The load handler is attached before the URL is set, so it is in place when the load
		// completes; the chart is drawn at 700 by 350 pixels.
		chart.setUrl("chart/alert?chartDataSourceType=alertInLastWeek&mapID=alertMap&width=700&height=350");
		panel.add(chart);
		return panel;
	}
}
