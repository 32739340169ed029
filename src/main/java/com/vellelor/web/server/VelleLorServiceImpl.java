package com.vellelor.web.server;

import com.common.client.data.AppEdition;
import com.common.client.data.HostedEdition;
import com.common.server.CommonServlet;
import com.common.server.DBUtils;
import com.fentenia.data.AccountOwner;
import com.fentenia.data.Customer;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.User;
import com.fentenia.server.CustomerDao;
import com.fentenia.server.DaoManager;
import com.fentenia.server.DashboardDao;
import com.fentenia.server.ServerSettings;
import com.fentenia.web.server.RemoteServiceBase;
import com.vellelor.web.client.VelleLorService;
import com.vellelor.web.shared.Announcement;
import com.vellelor.web.shared.HomeData;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.naming.NamingException;
import javax.servlet.http.HttpSession;

/**
 * The home page's service (vellelor/home): who is signed in and what the home panels of his role show, about the
 * customer of his session.
 */
public class VelleLorServiceImpl extends RemoteServiceBase implements VelleLorService {
    private static final long serialVersionUID = 1L;

    /** How many current news items the home page lists. */
    private static final int NEWS = 10;

    /**
     * The customer the URL names (site name c, else domain d, else cid, as helpdesk.html resolves them; the page
     * always sends cid, "0" when the URL has none), the edition, and the session's user and role when he belongs to
     * that customer. Never null: a page with no user sends the browser to helpdesk.html.
     */
    public HomeData requiredData(Map<String, String> parameter) throws IllegalArgumentException {
        HomeData data = new HomeData();
        data.setMsp(ServerSettings.getInstance().getEdition() == AppEdition.Edition.MSP);
        data.setHostEdition(CommonServlet.getConfig().isHostedEdition());
        data.setBinding(ServerSettings.getInstance().workingWithDesktop());

        Map<String, String> params = new HashMap<String, String>();
        if (parameter != null) {
            params.putAll(parameter);
        }
        if (params.get("c") != null || params.get("d") != null) {
            params.remove("cid");
        }
        Customer customer = CustomerDao.getCustomer(params);
        if (customer == null) {
            return data;
        }
        data.setCustomerId(customer.getId());
        data.setCustomer(customer.getName());
        data.setTitle(customer.getTitle());
        data.setLogo(customer.getLogo());

        User user = getUser();
        if (user != null && getCustomerID(user) == customer.getId()) {
            data.setLogin(true);
            data.setUser(user.getName());
            data.setRoot(user.getRole() == 0);
            data.setAdmin(user.getRole() == 1);
            data.setAgent(user.getRole() == 2);
            data.setEnd(user.isEndUser());
        }
        return data;
    }

    /** Ends the session. */
    public String logout() {
        HttpSession session = getThreadLocalRequest().getSession(false);
        if (session != null) {
            session.invalidate();
        }
        return "succeed";
    }

    /**
     * Version and build of the program, the staff limit and service end of the session's customer. The server runs
     * unlicensed (CommonServlet.applyLicense refuses every licence), so licensed is always false.
     */
    public Map<String, String> getEditionInfo() {
        Map<String, String> info = new HashMap<String, String>();
        Properties version = new Properties();
        InputStream in = VelleLorServiceImpl.class.getResourceAsStream("version.properties");
        try {
            if (in != null) {
                version.load(in);
                in.close();
            }
        } catch (IOException e) {
            _logger.error("", e);
        }
        info.put("helpdesk.version", version.getProperty("helpdesk.version"));
        info.put("helpdesk.build", version.getProperty("helpdesk.build"));
        info.put("licensed", "false");
        Customer customer = DaoManager.getInstance().getCustomerDao().getCustomer(getCustomerIDFromSession());
        if (customer != null) {
            info.put("users", String.valueOf(customer.getMaxStaffCount()));
            info.put("expire", customer.getDeadLine() == null ? "" : format(customer.getDeadLine()));
        }
        return info;
    }

    /**
     * The counts of the user's home panel: for the MSP root the customers per edition and all customers' tickets and
     * users; for an end user his tickets per status; for root, admins and agents the customer's tickets per status,
     * overdue, and from the ticket labels those assigned to him, unassigned, created and due today.
     */
    public Map<String, String> getSummary() {
        User user = getUser();
        if (user == null) {
            return null;
        }
        Map<String, String> summary = new HashMap<String, String>();
        long customerID = getCustomerID(user);
        if (ServerSettings.getInstance().getEdition() == AppEdition.Edition.MSP && user.getRole() == 0) {
            CustomerDao dao = DaoManager.getInstance().getCustomerDao();
            Map<Short, Integer> editions = dao.editionCustomer();
            int customers = 0;
            for (Integer count : editions.values()) {
                customers += count;
            }
            summary.put("customers", String.valueOf(customers));
            summary.put("freeCustomers", String.valueOf(editions.get((short) 0)));
            summary.put("professionalCustomers", String.valueOf(editions.get((short) 1)));
            summary.put("enterpriseCustomers", String.valueOf(editions.get((short) 2)));
            summary.put("trialCustomers", String.valueOf(editions.get((short) 3)));
            summary.put("tickets", String.valueOf(dao.getTotalTicket()));
            summary.put("users", String.valueOf(dao.getTotalUser()));
            return summary;
        }
        DashboardDao dashboard = DaoManager.getInstance().getDashboardDao(customerID);
        Map<Short, Integer> status = dashboard.statusTicket(false, user.isEndUser() ? user : null);
        summary.put("open", String.valueOf(status.get((short) 0)));
        summary.put("onHold", String.valueOf(status.get((short) 1)));
        summary.put("resolved", String.valueOf(status.get((short) 2)));
        summary.put("closed", String.valueOf(status.get((short) 3)));
        if (!user.isEndUser()) {
            summary.put("overdue", String.valueOf(dashboard.overdueTicket(false, user)));
            TimeZone zone = user.getTimezoneID() == null ? TimeZone.getDefault() : TimeZone.getTimeZone(user.getTimezoneID());
            int[] labels = DaoManager.getInstance().getTicketDao(customerID).getLabelNumTotal(user, zone.getOffset(System.currentTimeMillis()));
            summary.put("assignedToMe", String.valueOf(labels[0]));
            summary.put("unassigned", String.valueOf(labels[1]));
            summary.put("createdToday", String.valueOf(labels[3]));
            summary.put("dueToday", String.valueOf(labels[4]));
        }
        return summary;
    }

    /** The customer's current news (to end users only those shown to them); long ones hold their start. */
    public List<Announcement> getNews() {
        User user = getUser();
        if (user == null) {
            return null;
        }
        SimplePagingConfig config = new SimplePagingConfig();
        config.addParameter("valid", "true");
        config.setLimit(NEWS);
        List<Announcement> news = new ArrayList<Announcement>();
        DaoManager.getInstance().getCustomerDao().getAnnouncements(getCustomerID(user), config, news, user);
        return news;
    }

    /** The whole announcement, when it is the user's customer's and (for an end user) shown to end users; else null. */
    public Announcement getAnnouncement(Announcement anno) {
        User user = getUser();
        if (user == null || anno == null) {
            return null;
        }
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = DBUtils.getConnection();
            pstmt = conn.prepareStatement("SELECT customer_id_c, status_c FROM fm_announcement WHERE id_c=?");
            pstmt.setLong(1, anno.getId());
            rs = pstmt.executeQuery();
            if (!rs.next() || rs.getLong(1) != getCustomerID(user) || (user.isEndUser() && rs.getInt(2) != 1)) {
                return null;
            }
        } catch (NamingException e) {
            _logger.error("", e);
            return null;
        } catch (SQLException e) {
            _logger.error("", e);
            return null;
        } finally {
            DBUtils.close(conn, pstmt, rs);
        }
        return DaoManager.getInstance().getCustomerDao().getAnnouncement(anno);
    }

    /**
     * Facts of the user's customer: its name and the address of its help desk; for staff also when it was created, its
     * domains and storage, the account owner's company and e-mail, and its edition, service end and staff limit.
     */
    public Map<String, String> getCustomerInfo() {
        User user = getUser();
        if (user == null) {
            return null;
        }
        long customerID = getCustomerID(user);
        Customer customer = DaoManager.getInstance().getCustomerDao().getCustomer(customerID);
        if (customer == null) {
            return null;
        }
        Map<String, String> info = new HashMap<String, String>();
        info.put("name", customer.getName());
        info.put("site", ServerSettings.getInstance().getServerHome() + "helpdesk.html"
                + (customer.getUrlTail() == null ? "" : "?c=" + customer.getUrlTail()));
        if (user.isEndUser()) {
            return info;
        }
        info.put("created", format(customer.getCreateTime()));
        info.put("domains", customer.getDomains());
        info.put("storage", String.valueOf(customer.getUsedStorage()));
        info.put("edition", HostedEdition.getEdition(customer.getEdition()).name());
        info.put("expire", format(customer.getDeadLine()));
        info.put("maxNumberOfStaff", String.valueOf(customer.getMaxStaffCount()));
        AccountOwner owner = DaoManager.getInstance().getPrefDao(customerID).getAccountOwner();
        if (owner != null) {
            info.put("company", owner.getCompanyName());
            info.put("email", owner.getEmail());
        }
        return info;
    }

    /** The customer's welcome page, unless it has ended. */
    public Announcement getWelcome() {
        User user = getUser();
        if (user == null) {
            return null;
        }
        return DaoManager.getInstance().getCustomerDao().getWelcome(getCustomerID(user), true);
    }

    private static String format(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
