/*
 * Client-side asynchronous counterpart of MainService, covering data sources, customers, holidays
 * and session uploads, with every result delivered to an AsyncCallback.
 */
package com.fentenia.web.client;

import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.fentenia.data.Attach;
import com.fentenia.data.Customer;
import com.fentenia.data.CustomerSearchCondition;
import com.fentenia.data.Holiday;
import com.fentenia.web.client.data.ModelCustomer;
import com.fentenia.web.client.data.ModelHoliday;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

/**
 * Async twin of MainService.
 */
public interface MainServiceAsync {

	void getDataSources(AsyncCallback<List<String>> callback);
	/**
	 * Failures such as "customer_exist" or "url_used" arrive in onFailure as a ClientException,
	 * not as the result.
	 */
	void addCustomer(Customer customer, AsyncCallback<Customer> callback);
	void getCustomers(PagingLoadConfig config, CustomerSearchCondition condition, AsyncCallback<PagingLoadResult<ModelCustomer>> callback);
	void getHolidays(AsyncCallback<List<ModelHoliday>> callback);
	void addHoliday(Holiday holiday, AsyncCallback<Holiday> callback);
	/**
	 * The service's primitive boolean reaches the callback boxed as Boolean.
	 */
	void removeHolidays(List<Holiday> holidays, AsyncCallback<Boolean> callback);
	void getAttaches(AsyncCallback<List<Attach>> callback);
}
