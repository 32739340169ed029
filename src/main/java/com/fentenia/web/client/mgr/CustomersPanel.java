/*
 * Lists customers in a paged GXT grid filled by an RPC call, with a search form on the left. The
 * search form's submit stores its criteria in condition and reloads from the first page. The RPC
 * proxy reads condition on every load, so paging and later reloads keep the last search. Add and
 * Edit share edit(), whose window reloads the current page when the edit panel calls back.
 * condition starts as null, so the first load in the constructor passes no criteria.
 */
package com.fentenia.web.client.mgr;

import com.extjs.gxt.ui.client.Style.LayoutRegion;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.fentenia.data.Customer;
import com.fentenia.data.CustomerSearchCondition;
import com.fentenia.web.client.AppConstants;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelCustomer;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Arrays;

/**
 * The Customers tab of the MSP root: CustomerSearchPanel beside a page of customers (newest first); Add and Edit open
 * AddCustomerPanel in a window.
 */
public class CustomersPanel extends LayoutContainer {
	/**
	 * Page size shared by the loader calls and the paging toolbar, so that the toolbar's page
	 * count matches what is loaded.
	 */
	private static final int PAGE = 20;
	private final AppConstants c = AppGlobal.getAppConstants();
	private final PagingLoader<PagingLoadResult<ModelData>> loader;
	private final Grid<BeanModel> grid;
	/**
	 * The last submitted search criteria; null until the search panel first submits.
	 */
	private CustomerSearchCondition condition;

	public CustomersPanel() {
		setLayout(new BorderLayout());
		add(new CustomerSearchPanel() {
			@Override
			public void doSubmit(CustomerSearchCondition criteria) {
				// The criteria are stored before loading because the proxy reads this field, not
				// the submit argument, when it fetches.
				condition = criteria;
				loader.load(0, PAGE);
			}
		}, new BorderLayoutData(LayoutRegion.WEST, 220));

		RpcProxy<PagingLoadResult<ModelCustomer>> proxy = new RpcProxy<PagingLoadResult<ModelCustomer>>() {
			@Override
			protected void load(Object config, AsyncCallback<PagingLoadResult<ModelCustomer>> callback) {
				// The load config carries the offset and limit of the page; the condition field
				// adds the current filters.
				ServiceProvider.getInstance().getMainService().getCustomers((PagingLoadConfig) config, condition, callback);
			}
		};
		// BeanModelReader turns each ModelCustomer, a BeanModelTag, into a BeanModel. The column
		// ids below must match its property names, such as name and siteAddress.
		loader = new BasePagingLoader<PagingLoadResult<ModelData>>(proxy, new BeanModelReader());
		// Column ids bind to ModelCustomer getters: createDate to getCreateDate, numUsers to
		// getNumUsers, and status to the localized status label.
		grid = new Grid<BeanModel>(new ListStore<BeanModel>(loader), new ColumnModel(Arrays.asList(
				new ColumnConfig("name", c.labelCustomerName(), 200), new ColumnConfig("siteAddress", c.customerLoginURL(), 150),
				new ColumnConfig("createDate", c.labelCreateDate(), 140), new ColumnConfig("numUsers", c.tabUsers(), 70),
				new ColumnConfig("numTickets", c.txtTickets(), 70), new ColumnConfig("status", c.labelStatus(), 90))));
		ContentPanel list = new ContentPanel(new FitLayout());
		list.setHeaderVisible(false);
		list.add(grid);
		ToolBar bar = new ToolBar();
		bar.add(new Button(c.add(), new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent ce) {
				edit(null);
			}
		}));
		bar.add(new Button(c.edit(), new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent ce) {
				// Edit does nothing when no row is selected; otherwise the row's bean is unwrapped
				// back to its Customer.
				BeanModel selected = grid.getSelectionModel().getSelectedItem();
				if (selected != null)
					edit(((ModelCustomer) selected.getBean()).getCustomer());
			}
		}));
		list.setTopComponent(bar);
		// Binding the toolbar to the loader makes its page buttons issue loads that keep the same
		// condition.
		PagingToolBar paging = new PagingToolBar(PAGE);
		paging.bind(loader);
		list.setBottomComponent(paging);
		add(list, new BorderLayoutData(LayoutRegion.CENTER));
		// Initial load, while condition is still null.
		loader.load(0, PAGE);
	}

	/** AddCustomerPanel in a window: a new customer (null) or the edit of one. */
	private void edit(Customer customer) {
		// Each call builds a new modal window and a new panel.
		final Window w = new Window();
		w.setHeadingText(customer == null ? c.add() : c.edit());
		w.setWidth(640);
		w.setAutoHeight(true);
		w.setModal(true);
		final AddCustomerPanel panel = new AddCustomerPanel(customer) {
			@Override
			public void submitCallback() {
				w.hide();
				// A load with no arguments repeats the last config, so the grid stays on the same
				// page and search.
				loader.load();
			}
		};
		w.add(panel);
		w.addButton(new Button(c.save(), new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent ce) {
				// Save only asks the panel to submit; the window is hidden by submitCallback, not
				// here.
				panel.doSubmit();
			}
		}));
		w.show();
	}
}
