/*
 * Each RPC method first looks up the caller with getUser, which reads the session's user name and
 * customer ID. When there is no user, or the role is too low, the method returns null, an empty
 * list or false rather than throwing. Customer records go through the one CustomerDao. Holidays
 * are always keyed by the caller's own customer ID, so a user never names another customer's
 * holidays. Grid results wrap each DAO record in a client model object. getAttaches hands out the
 * session's "attaches" list once and then clears it.
 */
package com.fentenia.web.server;

import com.common.client.data.ClientException;
import com.common.server.CommonServlet;
import com.common.server.DBUtils;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.fentenia.data.Attach;
import com.fentenia.data.Customer;
import com.fentenia.data.CustomerSearchCondition;
import com.fentenia.data.Holiday;
import com.fentenia.data.User;
import com.fentenia.server.CustomerDao;
import com.fentenia.server.DaoManager;
import com.fentenia.web.client.MainService;
import com.fentenia.web.client.data.ModelCustomer;
import com.fentenia.web.client.data.ModelHoliday;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.servlet.http.HttpSession;

/**
 * The main panels' RPC service (helpdesk/main). Customers are the MSP root's (role 0); a customer's holidays are
 * read by its users and changed by its administrators. The DAOs' errors become the messages the screens know.
 */
public class MainServiceImpl extends RemoteServiceBase implements MainService {
	private static final long serialVersionUID = 1L;

	/**
	 * Role 0 is the root. A missing session or user name counts as not root. Each check costs one
	 * user lookup through getUser.
	 */
	private boolean isRoot() {
		User user = getUser();
		return user != null && user.getRole() == 0;
	}

	/** The JDBC data sources of the container (java:comp/env/jdbc), the local one when it lists none. */
	public List<String> getDataSources() {
		List<String> names = new ArrayList<String>();
		// The return comes before the local fallback, so a non-root caller gets an empty list, not
		// the local source.
		if (!isRoot())
			return names;
		try {
			InitialContext ctx = new InitialContext();
			try {
				// The names are those of the bindings under the jdbc context, relative to it.
				NamingEnumeration<NameClassPair> list = ctx.list("java:comp/env/jdbc");
				while (list.hasMore())
					names.add(list.next().getName());
			} finally {
				// Closing in finally releases the context even when list or iteration throws.
				ctx.close();
			}
		} catch (NamingException e) {
			// A naming failure, such as no jdbc context being bound, is only logged, and the local
			// fallback below then applies.
			_logger.warn("data sources: " + e);
		}
		// For the root the result is never empty.
		if (names.isEmpty())
			names.add(DBUtils.LOCAL_DATA_SOURCE);
		return names;
	}

	/**
	 * A new customer (id 0) is added with its data source (and on the hosted service its mailbox); an edit changes the
	 * stored customer's name, site, time zone and status (and hosted, its edition and deadline) only.
	 */
	public Customer addCustomer(Customer customer) throws ClientException {
		if (!isRoot() || customer == null)
			return null;
		CustomerDao dao = DaoManager.getInstance().getCustomerDao();
		boolean hosted = CommonServlet.getConfig().isHostedEdition();
		try {
			// Id 0 marks a customer that is not yet stored.
			if (customer.getId() == 0) {
				Customer added = dao.addCustomer(customer);
				// A null result from addEmail becomes hosted_config_mail_failed. The customer row
				// has already been added at that point.
				if (hosted && DaoManager.getInstance().getEmailDao(added.getId()).addEmail(createEmailAccountForCustomer(added)) == null)
					throw new ClientException("hosted_config_mail_failed");
				return added;
			}
			// Reloading the stored customer means any field not copied below keeps its stored
			// value, whatever the client sent.
			Customer stored = dao.getCustomer(customer.getId());
			// An id with no stored customer returns null instead of creating one.
			if (stored == null)
				return null;
			stored.setName(customer.getName());
			stored.setUrlTail(customer.getUrlTail());
			stored.setTimeZoneData(customer.getTimeZoneData());
			stored.setStatus(customer.getStatus());
			// Outside the hosted edition, an edit cannot change the edition or the deadline.
			if (hosted) {
				stored.setEdition(customer.getEdition());
				stored.setDeadLine(customer.getDeadLine());
			}
			return dao.updateCustomer(stored);
		} catch (ClientException e) {
			// The mail failure passes through unchanged. Any other ClientException from the DAO is
			// reported as customer_exist.
			throw "hosted_config_mail_failed".equals(e.getMessage()) ? e : new ClientException("customer_exist");
		} catch (Exception e) {
			// Only the url_used message reaches the client as an error. Every other failure is
			// logged and returns null.
			if ("url_used".equals(e.getMessage()))
				throw new ClientException("url_used");
			_logger.error("", e);
			return null;
		}
	}

	/**
	 * The offset and limit become string parameters, for example offset 50 and limit 25 give start
	 * "50" and limit "25". The DAO fills customers with one page and returns the total match
	 * count, which the result reports for paging.
	 */
	public PagingLoadResult<ModelCustomer> getCustomers(PagingLoadConfig config, CustomerSearchCondition condition) {
		if (!isRoot())
			return null;
		Map<String, String> params = new HashMap<String, String>();
		prop2params(params, config.getProperties());
		params.put("start", config.getOffset() + "");
		params.put("limit", config.getLimit() + "");
		// This is put after prop2params, so it overrides any sortField in the config's properties.
		params.put("sortField", "createDate");
		List<Customer> customers = new ArrayList<Customer>();
		int total = DaoManager.getInstance().getCustomerDao().getCustomers(params, customers, condition, false);
		List<ModelCustomer> models = new ArrayList<ModelCustomer>();
		for (Customer customer : customers) {
			ModelCustomer model = new ModelCustomer();
			model.setCustomer(customer);
			models.add(model);
		}
		return new BasePagingLoadResult<ModelCustomer>(models, config.getOffset(), total);
	}

	/**
	 * Any signed-in role may read the holidays, but only those of its own customer.
	 */
	public List<ModelHoliday> getHolidays() {
		User user = getUser();
		if (user == null)
			return null;
		List<ModelHoliday> models = new ArrayList<ModelHoliday>();
		for (Holiday holiday : DaoManager.getInstance().getCustomerDao().getHolidays(user.getCustomerID())) {
			ModelHoliday model = new ModelHoliday();
			model.setHoliday(holiday);
			models.add(model);
		}
		return models;
	}

	public Holiday addHoliday(Holiday holiday) throws ClientException {
		User user = getUser();
		// Only roles 0 and 1 pass. A holiday without a date returns null before the DAO is called.
		if (user == null || user.getRole() > 1 || holiday == null || holiday.getDate() == null)
			return null;
		try {
			return DaoManager.getInstance().getCustomerDao().addHoliday(user.getCustomerID(), holiday);
		} catch (ClientException e) {
			throw new ClientException("holiday_exists");
		} catch (Exception e) {
			_logger.error("", e);
			return null;
		}
	}

	public boolean removeHolidays(List<Holiday> holidays) {
		User user = getUser();
		// Short-circuiting means that with no user, or a role above 1, the DAO is never called and
		// false is returned.
		return user != null && user.getRole() <= 1 && DaoManager.getInstance().getCustomerDao().removeHolidays(user.getCustomerID(), holidays);
	}

	@SuppressWarnings("unchecked")
	public List<Attach> getAttaches() {
		// getSession(false) does not create a session, so a caller without one gets null.
		HttpSession session = getThreadLocalRequest().getSession(false);
		if (session == null)
			return null;
		List<Attach> attaches = (List<Attach>) session.getAttribute("attaches");
		// Removing the attribute means each stored list is returned only once, and the next call
		// gets null.
		session.removeAttribute("attaches");
		return attaches;
	}
}
