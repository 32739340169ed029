package com.fentenia.web.client;

import com.common.client.data.ClientException;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.fentenia.data.Attach;
import com.fentenia.data.Customer;
import com.fentenia.data.CustomerSearchCondition;
import com.fentenia.data.Holiday;
import com.fentenia.web.client.data.ModelCustomer;
import com.fentenia.web.client.data.ModelHoliday;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.List;

/**
 * GWT RPC interface of the main panels (MainServiceImpl), at helpdesk/main: the customers of the MSP root, the
 * holidays of the signed-in user's customer, and what the upload servlets kept in the session. A failure the page
 * tells by its message travels as ClientException.
 */
@RemoteServiceRelativePath("main")
public interface MainService extends RemoteService {

	List<String> getDataSources();
	/** Adds the customer (id 0) or saves the edit of one: "customer_exist", "url_used", "hosted_config_mail_failed". */
	Customer addCustomer(Customer customer) throws ClientException;
	/** A page of customers, newest first, those the condition names when it is not null. */
	PagingLoadResult<ModelCustomer> getCustomers(PagingLoadConfig config, CustomerSearchCondition condition);
	List<ModelHoliday> getHolidays();
	/** "holiday_exists" when the customer has a holiday on that date. */
	Holiday addHoliday(Holiday holiday) throws ClientException;
	boolean removeHolidays(List<Holiday> holidays);
	/** The files an upload servlet kept in the session (e.g. the result of a user import), taken once. */
	List<Attach> getAttaches();
}
