/*
 * Reads and writes customers (customer_t) and the data kept beside them: groups, organizations and
 * their mail domains, holidays, working hours, announcements and the welcome page, general
 * notification texts, the primary SMTP server and links to sub customers. Most methods take a
 * connection from DBUtils.getConnection, run prepared statements and hand everything to
 * DBUtils.close in finally; many log SQL and naming errors and return null, false, 0 or an empty
 * list rather than throw. For a customer whose data source is not the local database, customer
 * inserts and updates and group deletes run against that source first and then locally, so the
 * local row keeps the id the remote insert assigned. Work time and holiday checks read dates
 * through java.util.Calendar in the JVM's default time zone.
 */
package com.fentenia.server;

import com.common.client.data.AppEdition.Edition;
import com.common.client.data.ClientException;
import com.common.client.data.SMTPSettings;
import com.common.client.data.TimeZoneData;
import com.common.server.DBUtils;
import com.common.server.Dao;
import com.common.server.SQL;
import com.common.server.ServerBundle;
import com.common.server.ServerUtils;
import com.common.utils.StringUtils;
import com.fentenia.data.Customer;
import com.fentenia.data.CustomerSearchCondition;
import com.fentenia.data.Domain;
import com.fentenia.data.EmailNotification;
import com.fentenia.data.GlobalNotification;
import com.fentenia.data.Group;
import com.fentenia.data.Holiday;
import com.fentenia.data.NotificationRules;
import com.fentenia.data.Organization;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.TicketRule;
import com.fentenia.data.TicketRule.Trigger;
import com.fentenia.data.TicketRuleAction;
import com.fentenia.data.TicketRuleAction.Action;
import com.fentenia.data.User;
import com.fentenia.data.WorkTime;
import com.fentenia.data.WorkTime.WorkDayTime;
import com.fentenia.server.mail.EmailEngine;
import com.vellelor.web.shared.Announcement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.jetbrains.annotations.Nullable;

public class CustomerDao extends Dao {
    /**
     * Shared by every instance; each failure path below logs through it with an empty message and
     * the exception.
     */
    static Log _logger = LogFactory.getLog(CustomerDao.class);

    /**
     * Copies the request parameters into a plain map and resolves the customer with the map
     * overload; for a parameter sent several times only the value getParameter returns is kept.
     */
    public static Customer getCustomer(HttpServletRequest request) {
        Map<String, String> params = new HashMap<String, String>();
        // getParameterNames is typed as a raw Enumeration here, hence the cast of each name to
        // String.
        Enumeration paramNames = request.getParameterNames();
        String paramName;

        while (paramNames.hasMoreElements()) {
            paramName = (String) paramNames.nextElement();
            params.put(paramName, request.getParameter(paramName));
        }

        return getCustomer(params);
    }

    /**
     * Picks the lookup by the first key present, in the order cid, customer, c, d; later keys are
     * ignored. Example: {"c":"support","d":"help.example"} looks up by URL tail "support" only.
     * With none of the keys the default customer 0 is returned. Null comes back when the chosen
     * lookup finds no row.
     */
    public static Customer getCustomer(Map<String, String> params) {
        String cid = params.get("cid");
        String c = params.get("c");
        String d = params.get("d");
        String customer = params.get("customer");

        Customer customerData = null;

        // cid goes through Long.parseLong, so a non-numeric value throws NumberFormatException to
        // the caller instead of falling through to the other keys.
        if (cid != null) {
            customerData = DaoManager.getInstance().getCustomerDao().
                    getCustomer(Long.parseLong(cid));
        } else if (customer != null) {
            customerData = DaoManager.getInstance().getCustomerDao().getCustomer(customer);
        } else if (c != null) {
            customerData = DaoManager.getInstance().getCustomerDao().getCustomerByURL(c);
        } else if (d != null) {
            customerData = DaoManager.getInstance().getCustomerDao().getCustomerByDomain(d);
        } else {
            // Customer 0 is the one checkDefaultCustomer creates when customer_t is empty.
            customerData = DaoManager.getInstance().getCustomerDao().getCustomer(0l);
        }
        return customerData;
    }

    /**
     * Inserts the customer into its remote data source first, when it has one, and then into the
     * local database. Mail checking and the ticket worker are started only after the local insert
     * returns a customer. Naming and SQL errors are logged and rethrown; a duplicate name or URL
     * tail also ends the call with an exception, so no partial success is reported.
     */
    public Customer addCustomer(final Customer customer) throws Exception {
        Connection conn = null,
                remoteConn = null;

        try {
            conn = DBUtils.getConnection();

            // The remote pass runs first because it is the one that assigns the id (remote is true
            // there); the local pass then reuses that id.
            if (!DBUtils.isInLocalDB(customer.getDataSource())) {
                remoteConn = DBUtils.getDataSource(customer.getDataSource()).getConnection();
                addCustomer(customer, remoteConn, true);
            }

            // Runs second so the local row gets the id the remote pass set, or a new id when the
            // data source is local.
            final Customer newCustomer = addCustomer(customer, conn, false);
            // Null only when the private insert skipped its work for a null customer or
            // connection; then nothing is scheduled.
            if (newCustomer != null) {
                EmailEngine.getInstance().scheduleCheckMail(newCustomer.getId());
                TicketWorker.getInstance().update(newCustomer.getId());
            }
            return newCustomer;
        } catch (NamingException e) {
            _logger.error("", e);
            // Rethrown after logging so the caller sees the failure; the finally still releases
            // both connections.
            throw e;
        } catch (SQLException e) {
            _logger.error("", e);
            throw e;
        } finally {
            // Either connection may still be null here; both are passed to DBUtils.close in every
            // case.
            DBUtils.close(conn, null, null);
            DBUtils.close(remoteConn, null, null);
        }
    }

    /** Adds the customer's row; the local one keeps the id its remote row got, and only it gets the rules and welcome page. */
    private Customer addCustomer(final Customer customer, final Connection conn, final boolean remote) throws Exception {
        // The statement and result set are reused for the three statements below and released in
        // the finally; the connection belongs to the caller.
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            // A null customer or connection yields null without touching the database, which the
            // public addCustomer reads as nothing to schedule.
            if (customer == null || conn == null)
                return null;

            // The name check runs on whichever database the connection points to, so the remote
            // pass checks the remote rows and the local pass the local ones.
            pstmt = conn.prepareStatement("SELECT CUSTOMER_ID_C FROM customer_t WHERE CUSTOMER_NAME_C=?");
            pstmt.setString(1, customer.getName());
            rs = pstmt.executeQuery();
            if (rs.next())
                throw new ClientException(ServerUtils.createErrorMessage("customer", customer.getName(), "Already_exists"));

            // A used URL tail ends the insert with a plain Exception whose message is "url_used",
            // unlike the name clash above.
            pstmt = conn.prepareStatement("SELECT CUSTOMER_ID_C FROM customer_t WHERE URL_TAIL_C=?");
            pstmt.setString(1, customer.getUrlTail());
            rs = pstmt.executeQuery();
            if (rs.next())
                throw new Exception("url_used");

            pstmt = conn.prepareStatement("INSERT INTO customer_t (CUSTOMER_ID_C, CUSTOMER_NAME_C, CREATE_TIME_C, DATASOURCE_C, URL_TAIL_C, validated_C, TIME_OFFSET_C, time_zone_id_c, edition_c, service_end_c, max_staff_count_c, additional_storage_c, root_c) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)");
            // Assigns a new id on the remote pass or when the data source is local. Example: a
            // remote customer gets id N from Dao.nextID on the remote pass; the local pass sees
            // remote false and a remote source, so N is kept and both rows share it.
            if (remote || DBUtils.isInLocalDB(customer.getDataSource()))
                customer.setId(Dao.nextID());
            pstmt.setLong(1, customer.getId());
            pstmt.setString(2, customer.getName());
            // The creation time is the server's clock at insert, not a value from the customer
            // object.
            pstmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
            pstmt.setString(4, customer.getDataSource());
            pstmt.setString(5, customer.getUrlTail());
            pstmt.setInt(6, customer.getStatus());
            // Without time zone data the offset is stored as 0 and the zone id as null.
            pstmt.setInt(7, (customer.getTimeZoneData() == null) ? 0 : customer.getTimeZoneData().getOffset());
            pstmt.setString(8, (customer.getTimeZoneData() == null) ? null : customer.getTimeZoneData().getId());
            pstmt.setShort(9, customer.getEdition());
            final Date deadLine = customer.getDeadLine();
            pstmt.setTimestamp(10,
                    (deadLine == null)
                    ? null : new java.sql.Timestamp(deadLine.getTime()));
            pstmt.setShort(11, customer.getMaxStaffCount());
            pstmt.setInt(12, customer.getAdditionalStorage());
            // root_c holds 1 for a super customer; the readers below map 1 to super, 2 to sub and
            // anything else to neither.
            pstmt.setInt(13, (customer.isSuper()) ? 1 : 0);
            // The insert runs before the categories and notification rules are set up, which all
            // use the new id.
            pstmt.executeUpdate();

            // add system categories
            com.common.server.CustomerDao.getInstance().initCategories(conn, customer.getId());

            // init the notification rule
            if (!remote) {
                // Only on the local pass; both calls open their own local connections through the
                // methods of this class rather than the one passed in.
                initNotificationRule(customer.getId());
                initWelcome(customer.getId());
            }
        } finally {
            // Only the statement and result set are released; the caller closes the connection.
            DBUtils.close(null, pstmt, rs);
        }

        // The same object the caller passed, now carrying the id used for the rows.
        return customer;
    }

    /**
     * Updates the remote row first, when the data source is remote, and then the local one,
     * returning the local result. Naming and SQL errors are logged and rethrown, and the duplicate
     * checks of the private update also end the call with an exception.
     */
    public Customer updateCustomer(final Customer customer) throws Exception {
        Connection conn = null,
                remoteConn = null;

        try {
            conn = DBUtils.getConnection();
            // A customer whose data source is local gets just the one update on the local
            // connection.
            if (!DBUtils.isInLocalDB(customer.getDataSource())) {
                remoteConn = DBUtils.getDataSource(customer.getDataSource()).getConnection();
                updateCustomer(customer, remoteConn);
            }
            // The return value comes from the local update, even when a remote row was also
            // written.
            return updateCustomer(customer, conn);
        } catch (NamingException e) {
            _logger.error("", e);
            throw e;
        } catch (SQLException e) {
            _logger.error("", e);
            throw e;
        } finally {
            DBUtils.close(conn, null, null);
            DBUtils.close(remoteConn, null, null);
        }
    }

    /**
     * Checks that no other customer uses the name or URL tail, then rewrites the customer row.
     * Returns null for a null customer or connection and otherwise the given object.
     */
    private Customer updateCustomer(final Customer customer, final Connection conn) throws Exception {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            if (customer == null || conn == null)
                return null;

            // The id exclusion lets a customer keep its own name; only another customer's row with
            // that name counts as a clash.
            pstmt = conn.prepareStatement("SELECT CUSTOMER_ID_C FROM customer_t WHERE CUSTOMER_NAME_C=? AND CUSTOMER_ID_C<>?");
            pstmt.setString(1, customer.getName());
            pstmt.setLong(2, customer.getId());
            rs = pstmt.executeQuery();
            if (rs.next())
                throw new ClientException(ServerUtils.createErrorMessage("customer", customer.getName(), "Already_exists"));

            pstmt = conn.prepareStatement("SELECT CUSTOMER_ID_C FROM customer_t WHERE URL_TAIL_C=? AND CUSTOMER_ID_C<>?");
            pstmt.setString(1, customer.getUrlTail());
            pstmt.setLong(2, customer.getId());
            rs = pstmt.executeQuery();
            if (rs.next())
                throw new Exception("url_used");

            // Unlike the insert, this also writes HOST_C, TITLE_C and LOGO_C from the object, so
            // values left null on it overwrite the stored ones.
            pstmt = conn.prepareStatement("UPDATE customer_t SET CUSTOMER_NAME_C=?, URL_TAIL_C=?, TIME_OFFSET_C=?, time_zone_id_c=?, HOST_C=?, TITLE_C=?, LOGO_C=?, edition_c=?, service_end_c=? , validated_c=?, max_staff_count_c=?, additional_storage_c=?, root_c=? WHERE CUSTOMER_ID_C=?");
            pstmt.setString(1, customer.getName());
            pstmt.setString(2, customer.getUrlTail());
            pstmt.setInt(3, (customer.getTimeZoneData() == null) ? 0 : customer.getTimeZoneData().getOffset());
            pstmt.setString(4, (customer.getTimeZoneData() == null) ? null : customer.getTimeZoneData().getId());
            pstmt.setString(5, customer.getDomains());
            pstmt.setString(6, customer.getTitle());
            pstmt.setString(7, customer.getLogo());
            pstmt.setShort(8, customer.getEdition());
            final Date deadLine = customer.getDeadLine();
            pstmt.setTimestamp(9,
                    (deadLine == null)
                    ? null : new java.sql.Timestamp(deadLine.getTime()));
            pstmt.setShort(10, customer.getStatus());
            pstmt.setShort(11, customer.getMaxStaffCount());
            pstmt.setInt(12, customer.getAdditionalStorage());
            pstmt.setInt(13, (customer.isSuper()) ? 1 : 0);
            // If no row has this id, the update changes nothing, raises no error and the customer
            // is still returned.
            pstmt.setLong(14, customer.getId());
            pstmt.executeUpdate();
        } finally {
            DBUtils.close(null, pstmt, rs);
        }
        return customer;
    }

    /**
     * Sets up the system categories for a customer on a local connection through the shared
     * customer DAO; errors are logged and not reported to the caller.
     */
    public void initCategories(final long customerID) {
        Connection localConn = null;
        try {
            localConn = DBUtils.getConnection();
            com.common.server.CustomerDao.getInstance().initCategories(localConn, customerID);
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, null, null);
        }
    }

    /**
     * Builds the default notification setup for a new customer and stores it in two places: the
     * general texts in fm_notify_t through storeGeneralNotificationRule, then the whole rule set
     * through the customer's ticket DAO. The received rule mails the requester when a ticket is
     * created; the password reset, account verification and email verification texts each get an
     * "en" and a "zh" entry with the same bundle messages.
     */
    public void initNotificationRule(final long customerID) {
        final NotificationRules rules = new NotificationRules();
        rules.setCustomerID(customerID);

        // by default, request received - email notification to the requester is created
        final TicketRule receiveRule = new TicketRule();
        // The rule fires on ticket creation and holds a single action, set below.
        receiveRule.setTrigger(Trigger.CREATED);
        TicketRuleAction action = new TicketRuleAction();
        action.setAction(Action.SEND_EMAIL);
        EmailNotification en = new EmailNotification();
        en.setTo(User.REQUESTER);
        en.setSubject(ServerBundle.getMessage("Message_Subject"));
        en.setContent(ServerBundle.getMessage("Message_Body"));
        // The mail neither appends a validation URL nor waits for working hours.
        en.setAppendValidationUrlIfNoValidated(false);
        en.setCheckInWorkTime(false);
        action.setValue(en);

        receiveRule.setTicketRuleActions(new TicketRuleAction[]{action});
        receiveRule.setEnabled(true);

        rules.setReceived4EndUser(receiveRule);

        // by default, reset password
        HashMap<String, EmailNotification> map1 = new HashMap<String, EmailNotification>();
        // Each map is keyed by the same code set with setLang, matching how
        // getGeneralNotifications keys the map it rebuilds from lang_c.
        EmailNotification en1 = new EmailNotification();
        en1.setSubject(ServerBundle.getMessage("Password_Recovery"));
        en1.setContent(ServerBundle.getMessage("Reset_Password"));
        en1.setLang("en");
        map1.put("en", en1);

        EmailNotification en1_1 = new EmailNotification();
        en1_1.setSubject(ServerBundle.getMessage("Password_Recovery"));
        en1_1.setContent(ServerBundle.getMessage("Reset_Password"));
        en1_1.setLang("zh");
        map1.put("zh", en1_1);

        rules.setResetPasswordNotifications(map1);

        // by default, account_verification
        HashMap<String, EmailNotification> map2 = new HashMap<String, EmailNotification>();
        EmailNotification en2 = new EmailNotification();
        en2.setSubject(ServerBundle.getMessage("Account_Verification_Subject"));
        en2.setContent(ServerBundle.getMessage("Account_Verification_Body"));
        en2.setLang("en");
        map2.put("en", en2);

        EmailNotification en2_1 = new EmailNotification();
        en2_1.setSubject(ServerBundle.getMessage("Account_Verification_Subject"));
        en2_1.setContent(ServerBundle.getMessage("Account_Verification_Body"));
        en2_1.setLang("zh");
        map2.put("zh", en2_1);

        rules.setAccountRegisterNotifications(map2);

        // by default, add email notification
        HashMap<String, EmailNotification> map3 = new HashMap<String, EmailNotification>();
        EmailNotification en3 = new EmailNotification();
        en3.setSubject(ServerBundle.getMessage("Email_Verification_Subject"));
        en3.setContent(ServerBundle.getMessage("Email_Verification_Body"));
        en3.setLang("en");
        map3.put("en", en3);

        EmailNotification en3_1 = new EmailNotification();
        en3_1.setSubject(ServerBundle.getMessage("Email_Verification_Subject"));
        en3_1.setContent(ServerBundle.getMessage("Email_Verification_Body"));
        en3_1.setLang("zh");
        map3.put("zh", en3_1);

        rules.setUserAddEmailNotifications(map3);

        // Writes the texts with type codes 0, 1 and 2 for the three maps; a failure there is
        // logged and does not stop the call below.
        storeGeneralNotificationRule(rules);

        // Store through the ticket DAO of the new customer, after the general texts.
        DaoManager.getInstance().getTicketDao(customerID).storeNotificationRules(rules);
    }

    /**
     * Creates the default texts sent when a customer is created, one per language, and stores them
     * as the XML form of a GlobalNotification under the property "global_notification". Naming and
     * SQL errors of setProperty reach the caller.
     */
    public void initGlobalNotification() throws NamingException, SQLException {
        final GlobalNotification gbn = new GlobalNotification();

        // by default, email notification when customer is created
        HashMap<String, EmailNotification> map1 = new HashMap<String, EmailNotification>();
        EmailNotification en1 = new EmailNotification();
        en1.setSubject(ServerBundle.getMessage("Account_Verification_Subject"));
        en1.setContent(ServerBundle.getMessage("Account_Verification_Body"));
        en1.setLang("en");
        map1.put("en", en1);

        EmailNotification en1_1 = new EmailNotification();
        en1_1.setSubject(ServerBundle.getMessage("Account_Verification_Subject"));
        en1_1.setContent(ServerBundle.getMessage("Account_Verification_Body"));
        en1_1.setLang("zh");
        map1.put("zh", en1_1);

        gbn.setCustomerCreatedNotifications(map1);

        // Serialized with ObjectXMLConvertor, so reading it back needs the same converter.
        setProperty("global_notification", ObjectXMLConvertor.getInstance().toXML(gbn));
    }

    /**
     * Inserts one fm_notify_t row per language for each of the three notification maps, with
     * type_c 0 for password reset, 1 for account registration and 2 for adding an email. Unlike
     * updateGeneralNotificationRule, the maps are iterated without a null check, so all three must
     * be set. Errors are logged and not reported.
     */
    public void storeGeneralNotificationRule(final NotificationRules rules) {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        try {
            localConn = DBUtils.getConnection();
            // One statement serves all three maps; only the parameters change between batched
            // rows.
            pstmt = localConn.prepareStatement("insert into fm_notify_t(type_c, lang_c, customer_id_c, subject_c, content_c) values(?,?,?,?,?)");

            Map<String, EmailNotification> map = rules.getResetPasswordNotifications();
            for (Entry<String, EmailNotification> entry : map.entrySet()) {
                EmailNotification en = entry.getValue();
                // Type code 0 marks password reset texts; getGeneralNotifications and the update
                // method use the same code.
                pstmt.setInt(1, 0);
                pstmt.setString(2, en.getLang());
                pstmt.setLong(3, rules.getCustomerID());
                pstmt.setString(4, en.getSubject());
                pstmt.setString(5, en.getContent());
                pstmt.addBatch();
            }

            map = rules.getAccountRegisterNotifications();
            for (Entry<String, EmailNotification> entry : map.entrySet()) {
                EmailNotification en = entry.getValue();
                // Type code 1 marks account registration texts.
                pstmt.setInt(1, 1);
                pstmt.setString(2, en.getLang());
                pstmt.setLong(3, rules.getCustomerID());
                pstmt.setString(4, en.getSubject());
                pstmt.setString(5, en.getContent());
                pstmt.addBatch();
            }

            map = rules.getUserAddEmailNotifications();
            for (Entry<String, EmailNotification> entry : map.entrySet()) {
                EmailNotification en = entry.getValue();
                // Type code 2 marks the texts for adding an email.
                pstmt.setInt(1, 2);
                pstmt.setString(2, en.getLang());
                pstmt.setLong(3, rules.getCustomerID());
                pstmt.setString(4, en.getSubject());
                pstmt.setString(5, en.getContent());
                pstmt.addBatch();
            }

            // All rows go to the database in one batch, after every map has been read.
            pstmt.executeBatch();
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, null);
        }

    }

    /**
     * Rewrites subject and content of the fm_notify_t rows that match customer, type code and
     * language. A language with no stored row updates nothing; no row is inserted. A null map is
     * skipped, so callers may send only the texts they change.
     */
    public void updateGeneralNotificationRule(NotificationRules rules) {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        try {
            localConn = DBUtils.getConnection();
            // Parameter order differs from the insert: the new texts come first, then the three
            // match keys.
            pstmt = localConn.prepareStatement("update fm_notify_t set subject_c=?, content_c=? where customer_id_c=? and type_c=? and lang_c=?");

            Map<String, EmailNotification> map = rules.getResetPasswordNotifications();
            // Null maps are allowed here, so the update can touch one kind of notification only.
            if (map != null) {
                for (Entry<String, EmailNotification> entry : map.entrySet()) {
                    EmailNotification en = entry.getValue();
                    pstmt.setString(1, en.getSubject());
                    pstmt.setString(2, en.getContent());
                    pstmt.setLong(3, rules.getCustomerID());
                    pstmt.setInt(4, 0);
                    pstmt.setString(5, en.getLang());
                    pstmt.addBatch();
                }
            }

            map = rules.getAccountRegisterNotifications();
            if (map != null) {
                for (Entry<String, EmailNotification> entry : map.entrySet()) {
                    EmailNotification en = entry.getValue();
                    pstmt.setString(1, en.getSubject());
                    pstmt.setString(2, en.getContent());
                    pstmt.setLong(3, rules.getCustomerID());
                    pstmt.setInt(4, 1);
                    pstmt.setString(5, en.getLang());
                    pstmt.addBatch();
                }
            }

            map = rules.getUserAddEmailNotifications();
            if (map != null) {
                for (Entry<String, EmailNotification> entry : map.entrySet()) {
                    EmailNotification en = entry.getValue();
                    pstmt.setString(1, en.getSubject());
                    pstmt.setString(2, en.getContent());
                    pstmt.setLong(3, rules.getCustomerID());
                    pstmt.setInt(4, 2);
                    pstmt.setString(5, en.getLang());
                    pstmt.addBatch();
                }
            }

            pstmt.executeBatch();
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, null);
        }

    }

    /**
     * Returns the texts of one type code (0 reset, 1 registration, 2 add email) keyed by language.
     * An empty map means no rows; null means the read failed.
     */
    public Map<String, EmailNotification> getGeneralNotifications(long customerId, int type) {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            localConn = DBUtils.getConnection();
            pstmt = localConn.prepareStatement("SELECT * from fm_notify_t where customer_id_c=? and type_c=?");
            pstmt.setLong(1, customerId);
            pstmt.setInt(2, type);
            rs = pstmt.executeQuery();

            Map<String, EmailNotification> map = new HashMap<String, EmailNotification>();
            EmailNotification en;
            while (rs.next()) {
                en = new EmailNotification();
                en.setLang(rs.getString("lang_c"));
                en.setSubject(rs.getString("subject_c"));
                en.setContent(rs.getString("content_c"));
                // Keyed by lang_c; a second row with the same language replaces the first in the
                // map.
                map.put(en.getLang(), en);
            }
            return map;
        } catch (NamingException e) {
            _logger.error("", e);
            // Null on failure, unlike the empty map for a customer with no texts.
            return null;
        } catch (SQLException e) {
            _logger.error("", e);
            return null;
        } finally {
            DBUtils.close(localConn, pstmt, rs);
        }
    }

    /**
     * Reads the full customer row by id, including time zone, white or black list type, edition,
     * disk usage and service end. Returns null when no row matches or the read fails.
     */
    public Customer getCustomer(final long customerID) {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        Customer customer = null;
        ResultSet rs = null;
        try {
            localConn = DBUtils.getConnection();
            // This is the widest column list of the lookups; the name, domain and URL lookups
            // below read fewer columns, so their Customer objects leave some fields at defaults.
            pstmt = localConn.prepareStatement("SELECT CUSTOMER_ID_C, CUSTOMER_NAME_C, CREATE_TIME_C, " +
                    "DATASOURCE_C, URL_TAIL_C, validated_C, TIME_OFFSET_C, time_zone_id_c, " +
                    "HOST_C, TITLE_C, LOGO_C, wblist_type_c, edition_c, password_level_c, disk_used_c, service_end_c, max_staff_count_c, additional_storage_c, root_c FROM customer_t WHERE CUSTOMER_ID_C=?");
            pstmt.setLong(1, customerID);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                customer = new Customer();
                customer.setId(rs.getLong("CUSTOMER_ID_C"));
                customer.setName(rs.getString("CUSTOMER_NAME_C"));
                customer.setCreateTime(rs.getDate("CREATE_TIME_C"));
                customer.setDataSource(rs.getString("DATASOURCE_C"));
                customer.setUrlTail(rs.getString("URL_TAIL_C"));
                customer.setStatus(rs.getShort("validated_C"));
                TimeZoneData data = new TimeZoneData();
                data.setOffset(rs.getInt("time_offset_c"));
                data.setId(rs.getString("time_zone_id_c"));
                customer.setTimeZoneData(data);
                customer.setDomains(rs.getString("HOST_C"));
                customer.setTitle(rs.getString("TITLE_C"));
                customer.setLogo(rs.getString("LOGO_C"));
                customer.setWBListType(rs.getInt("wblist_type_c"));
                customer.setEdition(rs.getShort("edition_c"));
                customer.setPasswordPolicy(rs.getShort("password_level_c"));
                customer.setUsedStorage(rs.getLong("disk_used_c"));
                customer.setDeadLine(rs.getDate("service_end_c"));
                customer.setMaxStaffCount(rs.getShort("max_staff_count_c"));
                customer.setAdditionalStorage(rs.getShort("additional_storage_c"));
                // root_c 1 means super and 2 means sub; both flags stay false for any other value.
                customer.setSuper(rs.getInt("root_c") == 1);
                customer.setSub(rs.getInt("root_c") == 2);
            }
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, rs);
        }

        return customer;
    }

    /**
     * Finds a customer by name or, when the text is all digits, by id. Example: "42" matches a
     * customer named "42" or the customer with id 42, and only the first row returned is used.
     * Time zone, edition, list type and deadline are not read here.
     */
    public Customer getCustomer(final String customer) {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        Customer customerObj = null;
        ResultSet rs = null;
        try {
            localConn = DBUtils.getConnection();

            // -1 stays when the text is not all digits; it is the value bound to the id comparison
            // in that case.
            long customerID = -1;

            try {
                // Digit strings too long for a long throw NumberFormatException, which is ignored
                // so the lookup falls back to the name alone.
                if (StringUtils.isDigit(customer))
                    customerID = Long.parseLong(customer);
            } catch (NumberFormatException e) {
            }
            // The OR lets one parameter serve both lookups; the first row wins if a name and an id
            // match different customers.
            pstmt = localConn.prepareStatement("SELECT CUSTOMER_ID_C, CUSTOMER_NAME_C, CREATE_TIME_C, DATASOURCE_C, URL_TAIL_C, validated_C, HOST_C, TITLE_C, LOGO_C, password_level_c, max_staff_count_c, additional_storage_c, root_c  FROM customer_t WHERE CUSTOMER_NAME_C=? OR CUSTOMER_ID_C=?");
            pstmt.setString(1, customer);
            pstmt.setLong(2, customerID);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                customerObj = new Customer();
                customerObj.setId(rs.getLong("CUSTOMER_ID_C"));
                customerObj.setName(rs.getString("CUSTOMER_NAME_C"));
                customerObj.setCreateTime(rs.getDate("CREATE_TIME_C"));
                customerObj.setDataSource(rs.getString("DATASOURCE_C"));
                customerObj.setUrlTail(rs.getString("URL_TAIL_C"));
                customerObj.setStatus(rs.getShort("validated_C"));
                customerObj.setDomains(rs.getString("HOST_C"));
                customerObj.setTitle(rs.getString("TITLE_C"));
                customerObj.setLogo(rs.getString("LOGO_C"));
                customerObj.setPasswordPolicy(rs.getShort("password_level_c"));
                customerObj.setMaxStaffCount(rs.getShort("max_staff_count_c"));
                customerObj.setAdditionalStorage(rs.getShort("additional_storage_c"));
                customerObj.setSuper(rs.getInt("root_c") == 1);
                customerObj.setSub(rs.getInt("root_c") == 2);
            }
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, rs);
        }

        return customerObj;
    }

    /**
     * Adds or renames a group in the database that holds the customer's data: the local one for
     * customer 0 or a local data source, the remote one otherwise. Errors are logged and the group
     * is returned as it stands.
     */
    public Group addGroup(final Group group) {
        Connection localConn = null,
                remoteConn = null;
        try {
            final Customer customer = getCustomer(group.getCustomerID());
            // Customer 0 always uses the local database, whatever its data source says.
            if (customer.getId() == 0 ||
                    DBUtils.isInLocalDB(customer.getDataSource())) {
                localConn = DBUtils.getConnection();
                return addGroup(group, localConn);
            }

            // Only the remote database gets the group; unlike customers, groups are not also
            // written locally.
            remoteConn = DBUtils.getDataSource(customer.getDataSource()).getConnection();
            return addGroup(group, remoteConn);
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, null, null);
            DBUtils.close(remoteConn, null, null);
        }
        // Reached only after a logged error; the group may already carry an id set before the
        // failure.
        return group;
    }

    /**
     * Uses id -1 to mean a new group. The caller owns the connection; only the statement is
     * released here.
     */
    private Group addGroup(final Group group, final Connection conn) {
        PreparedStatement pstmt = null;

        try {
            // new group: reuse an existing group of the same name, otherwise insert it
            if (group.getID() == -1) {
                // Names are compared within the customer, so two customers may each have a group
                // of the same name.
                pstmt = conn.prepareStatement("SELECT ID_C FROM fm_group WHERE name_c=? AND CUSTOMER_ID_C=?");
                pstmt.setString(1, group.getName());
                pstmt.setLong(2, group.getCustomerID());

                final ResultSet rset = pstmt.executeQuery();
                // An existing group of the same name is reused: its id is copied onto the object
                // and nothing is inserted.
                if (rset.next()) {
                    group.setID(rset.getLong("ID_C"));
                    return group;
                }

                // The id is set on the object before the insert, so it stays set even if the
                // insert then fails.
                group.setID(Dao.nextID());
                pstmt = conn.prepareStatement("INSERT INTO fm_group (ID_C, CUSTOMER_ID_C, NAME_C) VALUES(?,?,?)");
                pstmt.setLong(1, group.getID());
                pstmt.setLong(2, group.getCustomerID());
                pstmt.setString(3, group.getName());
                pstmt.executeUpdate();
            } else {
                // known id: update the name, or insert the group if it is missing
                pstmt = conn.prepareStatement("UPDATE fm_group SET NAME_C=? WHERE ID_C=?");
                pstmt.setString(1, group.getName());
                pstmt.setLong(2, group.getID());
                // An update count other than 1 means no row had this id, so the group is inserted
                // with the id it already carries. Example: group 17 missing from the table is
                // inserted as 17.
                if (pstmt.executeUpdate() != 1) {
                    pstmt = conn.prepareStatement("INSERT INTO fm_group (ID_C, CUSTOMER_ID_C, NAME_C) VALUES(?,?,?)");
                    pstmt.setLong(1, group.getID());
                    pstmt.setLong(2, group.getCustomerID());
                    pstmt.setString(3, group.getName());
                    pstmt.executeUpdate();
                }
            }
        } catch (SQLException e) {
            // Failures are only logged; the caller gets the group back either way.
            _logger.error("sql error", e);
        } finally {
            DBUtils.close(null, pstmt, null);
        }

        return group;
    }

    /**
     * Reads a group from the local database only; null when it is missing or the read fails.
     */
    public Group getGroup(final long id) {
        Connection conn = null;
        try {
            conn = DBUtils.getConnection();
            return getGroup(id, conn);
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, null, null);
        }
        return null;
    }

    /**
     * Reads a group on a connection the caller owns, throwing NullPointerException for a null
     * connection; null when no row has the id.
     */
    public Group getGroup(final long id, final Connection conn) throws SQLException {
        if (conn == null)
            throw new NullPointerException("connection null");

        StringBuilder sql = new StringBuilder();
        sql.append("select customer_id_c, name_c from fm_group where id_c=?");
        PreparedStatement pstmt = conn.prepareStatement(sql.toString());
        pstmt.setLong(1, id);
        ResultSet rs = pstmt.executeQuery();
        // The id is copied from the argument rather than read back, since it is the key matched.
        if (rs.next()) {
            Group group = new Group();
            group.setID(id);
            group.setCustomerID(rs.getLong("customer_id_c"));
            group.setName(rs.getString("name_c"));
            return group;
        }
        return null;
    }

    /**
     * Lists a customer's groups, read from the customer's remote data source when it has one;
     * customer 0 always reads locally. Errors are logged and the list read so far is returned.
     */
    public ArrayList<Group> getGroups(long customerID) {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        final ArrayList<Group> list = new ArrayList<Group>();
        try {
            // Customer 0 skips the customer lookup and goes straight to the local database.
            if (customerID != 0) {
                Customer customer = getCustomer(customerID);
                if (!DBUtils.isInLocalDB(customer.getDataSource())) {
                    localConn = DBUtils.getDataSource(customer.getDataSource()).getConnection();
                } else {
                    localConn = DBUtils.getConnection();
                }
            } else {
                localConn = DBUtils.getConnection();
            }

            // The customer id is a long written into the SQL text, so no parameter is bound.
            pstmt = localConn.prepareStatement("SELECT g.ID_C, g.NAME_C FROM fm_group g WHERE " +
                    "g.CUSTOMER_ID_C=" + customerID + "");
            rset = pstmt.executeQuery();
            while (rset.next()) {
                Group group = new Group();
                group.setID(rset.getLong("ID_C"));
                group.setCustomerID(customerID);
                group.setName(rset.getString("NAME_C"));
                list.add(group);
            }
        } catch (SQLException e) {
            _logger.error("", e);
        } catch (NamingException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, rset);
        }

        return list;
    }

    /**
     * Counts the customer's groups, optionally filtered by "query" in properties, and appends the
     * matching groups to objs. The count is returned; objs is added to, not cleared. Errors are
     * logged and the count reached so far is returned.
     */
    public int getGroups(long customerID, Map<String, String> properties, List<Group> objs) {
        int totalCount = 0;
        Connection localConn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        try {
            if (customerID != 0) {
                Customer customer = getCustomer(customerID);
                if (!DBUtils.isInLocalDB(customer.getDataSource())) {
                    localConn = DBUtils.getDataSource(customer.getDataSource()).getConnection();
                } else {
                    localConn = DBUtils.getConnection();
                }
            } else {
                localConn = DBUtils.getConnection();
            }

            // The filter is lower-cased and wrapped in % on both sides. Example: "Sales" becomes
            // the pattern "%sales%".
            String filter = properties.get("query");
            String query = "SELECT COUNT(ID_C) AS CNT FROM fm_group WHERE CUSTOMER_ID_C=" + customerID;
            if (filter != null) {
                filter = filter.toLowerCase();
                query += "  AND NAME_C LIKE ?";
            }
            pstmt = localConn.prepareStatement(query);
            if (filter != null)
                pstmt.setString(1, "%" + filter + "%");
            rset = pstmt.executeQuery();
            if (rset.next())
                totalCount = rset.getInt("CNT");

            // No matching groups: the second query is skipped and objs is left untouched.
            if (totalCount == 0)
                return totalCount;

            query = "SELECT g.ID_C, g.NAME_C FROM fm_group g WHERE g.CUSTOMER_ID_C=" + customerID;
            if (filter != null)
                query += " AND g.NAME_C LIKE ?";

            pstmt = localConn.prepareStatement(query);
            if (filter != null)
                pstmt.setString(1, "%" + filter + "%");
            rset = pstmt.executeQuery();
            // All matching groups are added; properties are only used for the filter, not for
            // paging.
            while (rset.next()) {
                Group group = new Group();
                group.setID(rset.getLong("ID_C"));
                group.setCustomerID(customerID);
                group.setName(rset.getString("NAME_C"));
                objs.add(group);
            }
        } catch (SQLException e) {
            _logger.error("", e);
        } catch (NamingException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, rset);
        }

        return totalCount;
    }

    /**
     * Deletes the groups with the given ids. The owner of the first id decides whether a remote
     * data source is cleared as well; the local table is always cleared, and its result is
     * returned. ids must hold at least one entry, since ids.get(0) is read unchecked.
     */
    public boolean deleteGroups(final List<Long> ids) {
        Connection conn = null,
                remoteConn = null;
        try {
            conn = DBUtils.getConnection();

            // Only the first id is looked up, so all ids are taken to belong to the same customer.
            PreparedStatement pstmt = conn.prepareStatement("SELECT CUSTOMER_ID_C FROM fm_group WHERE ID_C=?");
            pstmt.setLong(1, ids.get(0));

            final ResultSet rset = pstmt.executeQuery();
            if (rset.next()) {
                final long customerID = rset.getLong("CUSTOMER_ID_C");
                // Customer 0 and unknown owners skip the remote step.
                if (customerID > 0) {
                    final Customer customer = getCustomer(customerID);
                    if (!DBUtils.isInLocalDB(customer.getDataSource())) {
                        remoteConn = DBUtils.getDataSource(customer.getDataSource()).getConnection();
                        deleteGroups(ids, remoteConn);
                    }
                }
            }

            // The local delete runs last and decides the result; a remote delete result is not
            // returned.
            return deleteGroups(ids, conn);
        } catch (NamingException e) {
            _logger.error("", e);
            return false;
        } catch (SQLException e) {
            _logger.error("", e);
            return false;
        } finally {
            DBUtils.close(conn, null, null);
            DBUtils.close(remoteConn, null, null);
        }

    }

    /**
     * Builds one DELETE that matches all ids at once and returns true when at least one row went.
     * Example: ids [3, 8] give "ID_C=3 OR ID_C=8". Errors are logged and false returned.
     */
    private boolean deleteGroups(final List<Long> ids, final Connection conn) {
        PreparedStatement pstmt = null;
        boolean result = false;
        try {
            String query = "DELETE FROM fm_group WHERE ";
            int size = ids.size();
            // The separator is added between ids only, never after the last one.
            for (int i = 0; i < size; ++i) {
                query += "ID_C=" + ids.get(i);
                if (i < size - 1)
                    query += " OR ";
            }

            pstmt = conn.prepareStatement(query);
            // true for any positive count, so a partial delete also reports true.
            result = pstmt.executeUpdate() > 0;

            return result;
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(null, pstmt, null);
        }
        return result;
    }

    /**
     * Returns the number of matching customers and fills objs with one page of them, each with
     * user and ticket counts. Customer 0 is never listed. start and limit come from properties as
     * integers; a missing or non-numeric value ends in the catch below and returns 0. The count
     * query and the page query share the same filters and bind the same parameters in the same
     * order.
     */
    public int getCustomers(
            Map<String, String> properties, List<Customer> objs, CustomerSearchCondition searchCondition,
            boolean includeDeleted) {
        int total = 0;
        Connection localConn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        try {
            // Integer.parseInt of a missing key throws, which the Exception catch logs.
            int startIndex = Integer.parseInt(properties.get("start"));
            int limit = Integer.parseInt(properties.get("limit"));
            localConn = DBUtils.getConnection();

            StringBuilder query = new StringBuilder();
            query.append("SELECT COUNT(CUSTOMER_ID_C) AS CNT FROM customer_t WHERE CUSTOMER_ID_C>0 ");

            // validated_c 2 rows are left out unless includeDeleted is set.
            if (!includeDeleted)
                query.append(" and validated_c <> 2");


            boolean showOnlySubCustomer = false;

            // Only the exact filter value "nonsubs" turns this on; it keeps rows whose root_c is
            // 0, which are neither super nor sub customers.
            if (properties.get("filter") != null &&
                    properties.get("filter").equals("nonsubs"))
                showOnlySubCustomer = true;

            if (showOnlySubCustomer) {
                query.append(" and root_c=0");
            }


            // Without a search condition the count query has no placeholders, so nothing is bound.
            if (searchCondition == null) {
                pstmt = localConn.prepareStatement(query.toString());
            } else {
                // adjustSearchSql adds up to four placeholders, in the order name, name again,
                // start date, end date, and the binding below follows that order.
                pstmt = localConn.prepareStatement(adjustSearchSql(searchCondition, query).toString());
                int index = 1;
                if (searchCondition.getName() != null) {
                    pstmt.setString(index++, "%" + searchCondition.getName() + "%");
                    pstmt.setString(index++, "%" + searchCondition.getName() + "%");
                }
                if (searchCondition.getStartDate() != null) {
                    pstmt.setTimestamp(index++, new java.sql.Timestamp(
                            searchCondition.getStartDate().getTime()));
                }
                if (searchCondition.getEndDate() != null) {
                    pstmt.setTimestamp(index++, new java.sql.Timestamp(
                            searchCondition.getEndDate().getTime()));
                }
            }
            rset = pstmt.executeQuery();
            if (rset.next())
                total = rset.getInt("CNT");

            // With nothing to list, the page query is not run and objs is left as it was.
            if (total == 0)
                return total;

            StringBuilder sql = new StringBuilder();
            StringBuilder fullSql = new StringBuilder();
            // Only column names from getSortFieldName's fixed list are placed into the SQL; any
            // other sortField yields null and no ORDER BY.
            final String sortField = getSortFieldName(properties.get("sortField"));
            // Sorting by ticket count needs the ticket count inside the paged query, so the inner
            // and outer queries swap which table each counts.
            final boolean orderByNumTickets = "tnum".equals(sortField);
            sql.append("SELECT ");
            sql.append(" c.CUSTOMER_ID_C, c.CUSTOMER_NAME_C, ").
                    append(orderByNumTickets ? "COUNT(t.ID_C) AS TNUM, " : "COUNT(u.NAME_C) AS UNUM, ").
                    append("c.CREATE_TIME_C, c.URL_TAIL_C, c.validated_C, c.TIME_OFFSET_C, c.time_zone_id_c, " +
                            "c.HOST_C, c.TITLE_C, c.LOGO_C, c.wblist_type_c, c.disk_used_c, c.edition_c, c.service_end_c, c.max_staff_count_c, c.additional_storage_c, c.root_c ");
            sql.append("FROM customer_t c ");
            // The inner query counts only the table that may be sorted on. Counting the other
            // table in the outer query, over one row per customer, keeps the two counts from
            // multiplying each other as a single grouped join over both tables would.
            if (orderByNumTickets)
                sql.append("LEFT JOIN fm_ticket t ON (t.CUSTOMER_ID_C=c.CUSTOMER_ID_C and t.mark_c=0) ");
            else
                sql.append("LEFT JOIN user_t u ON u.CUSTOMER_ID_C=c.CUSTOMER_ID_C ");
            sql.append("WHERE c.CUSTOMER_ID_C>0 ");

            if (!includeDeleted)
                sql.append(" and c.validated_c <> 2 ");

            if (showOnlySubCustomer) {
                sql.append(" and c.root_c=0 ");
            }

            if (searchCondition != null)
                sql = adjustSearchSql(searchCondition, sql);

            // Every selected customer column is grouped on so the count can be taken per customer.
            sql.append("GROUP BY c.CUSTOMER_ID_C, c.CUSTOMER_NAME_C, c.CREATE_TIME_C, " +
                    "c.URL_TAIL_C, c.validated_C, c.TIME_OFFSET_C, c.time_zone_id_c, c.HOST_C, c.TITLE_C, c.LOGO_C," +
                    " c.wblist_type_c, c.disk_used_c, c.edition_c, c.service_end_c, c.max_staff_count_c, c.additional_storage_c, c.root_c ");

            if (sortField != null) {
                String direction = properties.get("sortDir");
                // Anything but ASC, ignoring case, becomes DESC; a null sortDir also gives DESC.
                if (direction == null || !"ASC".equalsIgnoreCase(direction))
                    direction = "DESC";

                sql.append(" order by ").append(sortField).append(" ").append(direction).append(" ");
            }


            // The outer query keeps the count from the inner query and adds the other count.
            // Example: sorting by numTickets gives TNUM from the inner query and UNUM from the
            // outer join on user_t.
            fullSql.append("SELECT tmp.CUSTOMER_ID_C, ").
                    append(orderByNumTickets ? "tmp.TNUM, " : "tmp.UNUM, ").
                    append("tmp.CUSTOMER_NAME_C, tmp.CREATE_TIME_C, " +
                            "tmp.URL_TAIL_C, tmp.validated_C, tmp.TIME_OFFSET_C, tmp.time_zone_id_c, ").
                    append(orderByNumTickets ? "COUNT(u.NAME_C) AS UNUM, " : "COUNT(t.ID_C) AS TNUM, ").
                    append("tmp.HOST_C, tmp.TITLE_C, tmp.LOGO_C, tmp.wblist_type_c, tmp.disk_used_c, tmp.edition_c, tmp.service_end_c, tmp.max_staff_count_c, tmp.additional_storage_c, tmp.root_c ");
            fullSql.append("FROM (");
            // The inner query, with its sort, goes through SQL.getPagingSQL with startIndex and
            // limit, so only one page of customers reaches the outer join.
            fullSql.append(SQL.getInstance().getPagingSQL(sql.toString(), startIndex, limit));
            fullSql.append(") tmp ");
            // The outer join counts only tickets with mark_c 0, the same filter the inner join
            // uses.
            if (orderByNumTickets)
                fullSql.append("LEFT JOIN user_t u ON tmp.CUSTOMER_ID_C=u.CUSTOMER_ID_C ");
            else
                fullSql.append("LEFT JOIN fm_ticket t ON (tmp.CUSTOMER_ID_C=t.CUSTOMER_ID_C and t.mark_c=").append(0).append(") ");

            fullSql.append("GROUP BY tmp.CUSTOMER_ID_C, ")
                    .append(orderByNumTickets ?
                            "tmp.TNUM, " : "tmp.UNUM, ")
                    .append("tmp.CUSTOMER_NAME_C, tmp.CREATE_TIME_C, tmp.URL_TAIL_C, tmp.validated_C, tmp.TIME_OFFSET_C, " +
                            "tmp.time_zone_id_c, tmp.HOST_C, tmp.TITLE_C, tmp.LOGO_C, tmp.wblist_type_c, tmp.disk_used_c, tmp.edition_c, tmp.service_end_c, tmp.max_staff_count_c, tmp.additional_storage_c, tmp.root_c ");

            // Sorted again because the outer join and grouping need not keep the page's order.
            if (sortField != null) {
                String direction = properties.get("sortDir");
                if (direction == null || !"ASC".equalsIgnoreCase(direction))
                    direction = "DESC";
                fullSql.append(" order by ").append(sortField).append(" ").append(direction);
            }

            pstmt = localConn.prepareStatement(fullSql.toString());
            // The placeholders all sit in the inner query, so the binding repeats the count
            // query's order exactly.
            if (searchCondition != null) {
                int index = 1;
                if (searchCondition.getName() != null) {
                    pstmt.setString(index++, "%" + searchCondition.getName() + "%");
                    pstmt.setString(index++, "%" + searchCondition.getName() + "%");
                }
                if (searchCondition.getStartDate() != null) {
                    pstmt.setTimestamp(index++, new java.sql.Timestamp(
                            searchCondition.getStartDate().getTime()));
                }
                if (searchCondition.getEndDate() != null) {
                    pstmt.setTimestamp(index++, new java.sql.Timestamp(
                            searchCondition.getEndDate().getTime()));
                }
            }
            rset = pstmt.executeQuery();
            while (rset.next()) {
                Customer customer = new Customer();
                customer.setId(rset.getLong("CUSTOMER_ID_C"));
                customer.setName(rset.getString("CUSTOMER_NAME_C"));
                customer.setNumUsers(rset.getInt("UNUM"));
                customer.setNumTickets(rset.getInt("TNUM"));
                customer.setCreateTime(rset.getTimestamp("CREATE_TIME_C"));
                customer.setUrlTail(rset.getString("URL_TAIL_C"));
                customer.setStatus(rset.getShort("validated_C"));
                TimeZoneData data = new TimeZoneData();
                data.setId(rset.getString("time_zone_id_c"));
                data.setOffset(rset.getInt("TIME_OFFSET_C"));
                customer.setTimeZoneData(data);
                customer.setDomains(rset.getString("HOST_C"));
                customer.setTitle(rset.getString("TITLE_C"));
                customer.setLogo(rset.getString("LOGO_C"));
                customer.setWBListType(rset.getInt("wblist_type_c"));
                customer.setUsedStorage(rset.getLong("disk_used_c"));
                customer.setEdition(rset.getShort("edition_c"));
                customer.setDeadLine(rset.getTimestamp("service_end_c"));
                customer.setMaxStaffCount(rset.getShort("max_staff_count_c"));
                customer.setAdditionalStorage(rset.getInt("additional_storage_c"));
                customer.setSuper(rset.getInt("root_c") == 1);
                customer.setSub(rset.getInt("root_c") == 2);
                objs.add(customer);
            }
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (Exception e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, rset);
        }
        return total;
    }

    /**
     * Maps a sort key from the client to the column or count alias used in getCustomers; null for
     * null and for any key not listed.
     */
    private String getSortFieldName(String field) {
        if (field == null)
            return null;
        else if ("name".equals(field))
            return "customer_name_c";
        else if ("numUsers".equals(field))
            return "unum";
        else if ("numTickets".equals(field))
            return "tnum";
        else if ("usedStorage".equals(field))
            return "disk_used_c";
        else if ("createDate".equals(field))
            return "CREATE_TIME_C";
        else if ("status".equals(field))
            return "validated_C";
        else if ("edition".equals(field))
            return "edition_c";
        return null;
    }

    /**
     * Appends the search filters to the builder it is given and returns that same builder. The
     * name is matched as a substring of either the customer name or the URL tail; start and end
     * dates are inclusive bounds on the creation time.
     */
    private StringBuilder adjustSearchSql(CustomerSearchCondition searchCondition, StringBuilder sql) {
        if (searchCondition == null)
            return sql;

        // Two placeholders for one name, so callers bind the name twice.
        if (searchCondition.getName() != null) {
            sql.append(" AND (CUSTOMER_NAME_C LIKE ?");
            sql.append(" OR URL_TAIL_C LIKE ?)");
        }

        // Each date adds its own placeholder only when set, which is why binding checks the same
        // conditions in the same order.
        if (searchCondition.getStartDate() != null)
            sql.append(" AND CREATE_TIME_C>=?");
        if (searchCondition.getEndDate() != null)
            sql.append(" AND CREATE_TIME_C<=?");

        return sql;
    }

    /**
     * Deletes the customer row from the local database, then its SMTP rows and stored files. The
     * result is true only when exactly one customer row was removed; errors are logged and give
     * false.
     */
    public boolean deleteCustomer(Customer customer) {
        Connection conn = null;
        PreparedStatement pstmt = null;

        try {
            conn = DBUtils.getConnection();

            pstmt = conn.prepareStatement("DELETE FROM customer_t WHERE CUSTOMER_ID_C=?");
            pstmt.setLong(1, customer.getId());

            int result = pstmt.executeUpdate();

            // Related data is cleaned even when no customer row matched.
            cleanRelatedData(customer.getId(), conn);

            // Computed from the first delete alone; the cleanup does not affect it.
            return result == 1;
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, null);
        }
        return false;
    }

    /**
     * Removes the customer's SMTP settings and then its files on the given connection; an SQL
     * error is logged and stops before the file deletion.
     */
    private void cleanRelatedData(long customerId, Connection conn) {
        try {
            PreparedStatement pstmt = conn.prepareStatement("delete from fm_smtp_t where customer_id_c=?");
            pstmt.setLong(1, customerId);
            pstmt.executeUpdate();

            TicketFile.deleteCustomerFiles(customerId);
        } catch (SQLException e) {
            _logger.error("", e);
        }
    }

    /**
     * Stores the mail check interval for a customer; naming and SQL errors reach the caller. A
     * customer without a row is not reported.
     */
    public void setCheckInterval(int interval, long customerId) throws NamingException, SQLException {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        try {
            localConn = DBUtils.getConnection();
            pstmt = localConn.prepareStatement("UPDATE customer_t SET mail_check_interval_c=? WHERE customer_id_c=?");
            pstmt.setInt(1, interval);
            pstmt.setLong(2, customerId);
            pstmt.executeUpdate();
        } finally {
            DBUtils.close(localConn, pstmt, null);
        }
    }

    /**
     * Reads the stored mail check interval; -1 when no row has this customer id. Naming and SQL
     * errors reach the caller.
     */
    public int getCheckInterval(long customerId) throws NamingException, SQLException {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        try {
            localConn = DBUtils.getConnection();
            pstmt = localConn.prepareStatement("SELECT mail_check_interval_c FROM customer_t WHERE customer_id_c=?");
            pstmt.setLong(1, customerId);
            rset = pstmt.executeQuery();

            if (rset.next())
                return rset.getInt("mail_check_interval_c");
        } finally {
            DBUtils.close(localConn, pstmt, rset);
        }
        // -1 marks a missing customer, apart from any interval stored for one.
        return -1;
    }

    /**
     * Returns the server-wide SMTP settings from the fm_smtp_t row with customer 0 and id 0, with
     * the password decrypted. Without that row, or after a logged read error, the STANDARD edition
     * falls back to the first SMTP of customer 0 from the email DAO. Null when neither gives one.
     */
    public SMTPSettings getPrimarySMTP() {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        try {
            localConn = DBUtils.getConnection();
            // Both keys are fixed: the primary server is always the row with customer 0 and id 0.
            pstmt = localConn.prepareStatement("SELECT * FROM fm_smtp_t WHERE CUSTOMER_ID_C=0 AND ID_C=0");
            rset = pstmt.executeQuery();
            if (rset.next()) {
                SMTPSettings smtp = new SMTPSettings();
                smtp.setHost(rset.getString("server_c"));
                smtp.setPort(rset.getInt("port_c"));
                smtp.setFrom(rset.getString("from_c"));
                smtp.setUsername(rset.getString("username_c"));
                // The second argument is passed to decryptPassword along with the stored value.
                smtp.setPassword(decryptPassword(rset.getString("password_c"), "CustomerDao.getPrimarySMTP"));
                smtp.setSecure(rset.getBoolean("secure_c"));
                smtp.setCustomerID(rset.getLong("customer_id_c"));
                smtp.setBcc(rset.getString("bcc_c"));
                smtp.setId(0l);

                return smtp;
            }

        } catch (SQLException e) {
            _logger.error("", e);
        } catch (NamingException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, rset);
        }

        // The fallback is tried only for the STANDARD edition; other editions get null here.
        if (ServerSettings.getInstance().getEdition() == Edition.STANDARD) {
            final List<SMTPSettings> smtps;
            try {
                smtps = DaoManager.getInstance().getEmailDao(0l).getSMTPs(true);
                if (smtps != null && smtps.size() > 0)
                    return smtps.get(0);
            } catch (SQLException e) {
                _logger.error("", e);
            }
        }
        return null;
    }

    /**
     * Rewrites the primary SMTP row (customer 0, id 0) with the given settings and an encrypted
     * password. Returns true even when no such row exists, since the update count is not checked;
     * errors give false.
     */
    public boolean updateSMTP(SMTPSettings smtp) {
        Connection localConn = null;
        PreparedStatement pstmt = null;

        try {
            localConn = DBUtils.getConnection();
            pstmt = localConn.prepareStatement("UPDATE fm_smtp_t SET port_c=?, password_c=?, " +
                    "FROM_C=?, secure_c=?, SERVER_C=?, USERNAME_C=?, BCC_C=? WHERE CUSTOMER_ID_C=? AND ID_C=?");
            pstmt.setInt(1, smtp.getPort());
            pstmt.setString(2, encryptPassword(smtp.getPassword()));
            pstmt.setString(3, smtp.getFrom());
            pstmt.setBoolean(4, smtp.isSecure());
            pstmt.setString(5, smtp.getHost());
            pstmt.setString(6, smtp.getUsername());
            pstmt.setString(7, smtp.getBcc());
            // Customer and id are fixed at 0, whatever the settings object carries.
            pstmt.setLong(8, 0);
            pstmt.setLong(9, 0);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            _logger.error("", e);
            return false;
        } catch (NamingException e) {
            _logger.error("", e);
            return false;
        } finally {
            DBUtils.close(localConn, pstmt, null);
        }
        return true;
    }

    /**
     * The session timeout in minutes from the "session.timeout" property, 30 when unset. A
     * non-numeric value throws NumberFormatException.
     */
    public int getSessionTimeout() throws NamingException, SQLException {
        final String timeout = getProperty("session.timeout");
        if (timeout == null)
            return 30;

        return Integer.parseInt(timeout);
    }

    /**
     * Stored as text, which is how getSessionTimeout reads it back.
     */
    public void setSessionTimeout(int minutes) throws NamingException, SQLException {
        setProperty("session.timeout", minutes + "");
    }

    /**
     * Counts working minutes between two instants using the customer's WorkTime. The sum is the
     * minutes left in the first day after its time, plus the minutes of the last day before its
     * time, plus every whole day strictly between them. Example with Monday to Friday 09:00 to
     * 17:00: Monday 10:00 to Wednesday 11:30 gives 420 + 150 + 480 for Tuesday, 1050. Holidays are
     * not taken off.
     */
    public long getTotalWorkMinutes(long customerId, Date date1, Date date2) {
        final Calendar cal1 = Calendar.getInstance();
        final WorkTime wt = getWorkTime(customerId);

        cal1.setTime(date1);
        // Reversed arguments are swapped by recursion, so the result never depends on their order.
        if (date1.after(date2))
            return getTotalWorkMinutes(customerId, date2, date1);

        int result = 0;

        final Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);

        int y1 = cal1.get(Calendar.YEAR);
        int m1 = cal1.get(Calendar.MONTH);
        int w1 = cal1.get(Calendar.WEEK_OF_YEAR);
        int dy1 = cal1.get(Calendar.DAY_OF_YEAR);
        int dw1 = cal1.get(Calendar.DAY_OF_WEEK);
        int h1 = cal1.get(Calendar.HOUR_OF_DAY);
        int min1 = cal1.get(Calendar.MINUTE);
        int y2 = cal2.get(Calendar.YEAR);
        int m2 = cal2.get(Calendar.MONTH);
        int w2 = cal2.get(Calendar.WEEK_OF_YEAR);
        int dy2 = cal2.get(Calendar.DAY_OF_YEAR);
        int dw2 = cal2.get(Calendar.DAY_OF_WEEK);
        int h2 = cal2.get(Calendar.HOUR_OF_DAY);
        int min2 = cal2.get(Calendar.MINUTE);

        // Minutes of the first day from its time to the end of work. Example: 480 in the day minus
        // 60 before 10:00 leaves 420; on a day off nothing is added.
        if (wt.getWorkDayTime(dw1) != null)
            result += wt.getWorkDayTime(dw1).getTotalMinutes() - wt.getWorkDayTime(dw1).getTotalMinutes(h1, min1);

        // Same calendar day: the minutes after the second time are taken off the first day's
        // remainder. Example: Monday 10:00 to 15:00 gives 420 minus (480 minus 360), that is 300.
        if (y1 == y2 && m1 == m2 && w1 == w2 && dy1 == dy2 && dw1 == dw2)
            return wt.getWorkDayTime(dw1) == null ? 0 : result - (wt.getWorkDayTime(dw1).getTotalMinutes() - wt.getWorkDayTime(dw1).getTotalMinutes(h2, min2));

        // Minutes of the last day worked before its time; 0 when the time is before the start.
        if (wt.getWorkDayTime(dw2) != null)
            result += wt.getWorkDayTime(dw2).getTotalMinutes(h2, min2);

        // start counting whole days from the day after date1
        cal1.set(Calendar.DAY_OF_YEAR, dy1 + 1);
        // Both calendars are set to midnight, so the loop compares whole days only.
        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        cal1.set(Calendar.MILLISECOND, 0);
        cal1.set(Calendar.SECOND, 0);
        cal2.set(Calendar.HOUR_OF_DAY, 0);
        cal2.set(Calendar.MINUTE, 0);
        cal2.set(Calendar.MILLISECOND, 0);
        cal2.set(Calendar.SECOND, 0);

        // Caps the loop at 199 iterations, so at most 199 whole days are added however far apart
        // the dates are.
        int count = 0;

        // in case of dead loop
        while (cal1.before(cal2) && ++count < 200) {
            // Day of week runs 1 for Sunday to 7 for Saturday, the same index WorkTime uses.
            int dw = cal1.get(Calendar.DAY_OF_WEEK);
            final WorkDayTime day_wt = wt.getWorkDayTime(dw);
            if (day_wt != null)
                result += day_wt.getTotalMinutes();

            // next day
            cal1.set(Calendar.DAY_OF_YEAR, cal1.get(Calendar.DAY_OF_YEAR) + 1);
        }

        // The int sum is widened to the long return type.
        return result;
    }

    /**
     * True when the date falls within that weekday's working period in the JVM's default zone;
     * false for a null work time, a null date or a day off. The end is exclusive. Example: with
     * 09:00 to 17:00, 16:59 is in and 17:00 is out.
     */
    public static boolean inWorkTime(WorkTime wt, Date date) {
        if (wt == null || date == null)
            return false;

        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        final int dw = cal.get(Calendar.DAY_OF_WEEK);
        final int hour = cal.get(Calendar.HOUR_OF_DAY);
        final int min = cal.get(Calendar.MINUTE);

        // The day's entry is checked for null first because a day off has no period.
        return (wt.getWorkDayTime(dw) != null) && wt.getWorkDayTime(dw).inPeriod(hour, min);
    }

    /**
     * Reads the customer's stored working hours text into a WorkTime. A null column or a missing
     * customer gives the default Monday to Friday 09:00 to 17:00; null comes back only after a
     * logged error.
     */
    public WorkTime getWorkTime(long customerId) {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;

        try {
            localConn = DBUtils.getConnection();
            pstmt = localConn.prepareStatement("select work_time_c from customer_t where customer_id_c=?");
            pstmt.setLong(1, customerId);
            rset = pstmt.executeQuery();
            if (rset.next()) {
                final String wto = rset.getString("work_time_c");
                final WorkTime wt = new WorkTime();
                // A null column has never been saved, so the default hours apply rather than no
                // working days at all.
                if (wto == null) {
                    wt.resetWorkTime();
                    return wt;
                }

                wt.setWorkTime(wto);
                return wt;
            } else {
                // An unknown customer also gets the default hours, not null.
                WorkTime wt = new WorkTime();
                wt.resetWorkTime();
                return wt;
            }
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, rset);
        }

        // Null only here, after an error; getTotalWorkMinutes calls getWorkTime on this result
        // without a null check.
        return null;
    }

    /**
     * Writes the work time's text form into customer_t and returns the same object, or null after
     * a logged error. A missing customer row is not reported.
     */
    public WorkTime saveWorkTime(long customerId, WorkTime wt) {
        Connection localConn = null;
        PreparedStatement pstmt = null;

        try {
            localConn = DBUtils.getConnection();
            pstmt = localConn.prepareStatement("update customer_t set work_time_c=? where customer_id_c=?");
            pstmt.setString(1, wt.toString());
            pstmt.setLong(2, customerId);
            pstmt.executeUpdate();

            return wt;
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, null);
        }
        return null;
    }

    /**
     * Compares calendar fields in the JVM's default zone. A non-repeating holiday matches only its
     * exact year, month and day; a repeating one matches its month and day in any year. A null
     * holiday gives false; the date must not be null.
     */
    public static boolean inHoliday(final Holiday holiday, final Date date) {
        if (holiday == null)
            return false;

        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        final int year = cal.get(Calendar.YEAR);
        final int month = cal.get(Calendar.MONTH);
        final int day = cal.get(Calendar.DAY_OF_MONTH);

        // The same calendar is reused for the holiday, so the date's fields must be read before
        // this line.
        cal.setTime(holiday.getDate());
        final int hy = cal.get(Calendar.YEAR);
        final int hm = cal.get(Calendar.MONTH);
        final int hd = cal.get(Calendar.DAY_OF_MONTH);

        // Exact date match for a one-time holiday.
        if (!holiday.isRepeat() && year == hy && month == hm && day == hd)
            return true;
        // Year ignored for a repeating holiday.
        if (holiday.isRepeat() && month == hm && day == hd)
            return true;

        return false;
    }

    /**
     * Lists a customer's holidays; the list is empty when there are none and holds whatever was
     * read before any logged error.
     */
    public List<Holiday> getHolidays(long customerId) {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        final List<Holiday> holidays = new ArrayList<Holiday>();

        try {
            localConn = DBUtils.getConnection();
            final StringBuilder sql = new StringBuilder();
            sql.append("select id_c, date_c, description_c, repeat_c from fm_holiday where customer_id_c=?");
            pstmt = localConn.prepareStatement(sql.toString());
            pstmt.setLong(1, customerId);
            rset = pstmt.executeQuery();
            while (rset.next()) {
                final Holiday holiday = new Holiday();
                holiday.setId(rset.getLong("id_c"));
                holiday.setDate(rset.getDate("date_c"));
                holiday.setDescription(rset.getString("description_c"));
                holiday.setRepeat(rset.getInt("repeat_c") == 1);
                holidays.add(holiday);
            }
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, rset);
        }

        return holidays;
    }

    /**
     * Adds a holiday with a new id, allowing one holiday per date for a customer. A taken date
     * throws a ClientException naming that date; SQL and naming errors are logged and give null.
     */
    public Holiday addHoliday(long customerId, Holiday holiday) throws Exception {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;

        try {
            localConn = DBUtils.getConnection();
            // The date is bound as java.sql.Date, so only the day is compared, not the time of
            // day.
            pstmt = localConn.prepareStatement("select id_c from fm_holiday where customer_id_c=? and date_c=?");
            pstmt.setLong(1, customerId);
            pstmt.setDate(2, new java.sql.Date(holiday.getDate().getTime()));
            rset = pstmt.executeQuery();
            if (rset.next())
                throw new ClientException(ServerUtils.createErrorMessage("holiday",
                        new java.sql.Date(holiday.getDate().getTime()).toString(), "Already_exists"));

            // The id is set on the holiday before the insert and stays on it if the insert fails.
            holiday.setId(nextID());
            pstmt = localConn.prepareStatement("insert into fm_holiday (id_c, customer_id_c, date_c, description_c, repeat_c) values(?,?,?,?,?)");
            pstmt.setLong(1, holiday.getId());
            pstmt.setLong(2, customerId);
            pstmt.setDate(3, new java.sql.Date(holiday.getDate().getTime()));
            pstmt.setString(4, holiday.getDescription());
            pstmt.setInt(5, holiday.isRepeat() ? 1 : 0);
            pstmt.executeUpdate();

            return holiday;
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, rset);
        }
        // Reached only after a logged error.
        return null;
    }

    /**
     * Deletes the listed holidays of one customer; false for a null or empty list or after an
     * error, true otherwise, even when no row matched.
     */
    public boolean removeHolidays(long customerId, List<Holiday> holidays) {
        if (holidays == null || holidays.size() == 0)
            return false;

        Connection localConn = null;
        PreparedStatement pstmt = null;

        try {
            localConn = DBUtils.getConnection();
            final StringBuilder sql = new StringBuilder();
            // The customer condition wraps the id list in parentheses so it applies to every id.
            // Example: two holidays give "customer_id_c=? and (id_c=5 or id_c=9)".
            sql.append("delete from fm_holiday where customer_id_c=? and (");
            final int sz = holidays.size();
            for (int i=0; i<sz; ++i) {
                sql.append("id_c=").append(holidays.get(i).getId());
                if (i < sz-1)
                    sql.append(" or ");
            }
            sql.append(")");
            pstmt = localConn.prepareStatement(sql.toString());
            pstmt.setLong(1, customerId);

            pstmt.executeUpdate();
        } catch (NamingException e) {
            _logger.error("", e);
            return false;
        } catch (SQLException e) {
            _logger.error("", e);
            return false;
        } finally {
            DBUtils.close(localConn, pstmt, null);
        }
        // Success does not depend on how many rows were deleted.
        return true;
    }

    /**
     * Stores an organization's domains on the caller's connection. With deleteOld it first deletes
     * the domain rows linked to the organization, then refuses any domain the customer already
     * has, then inserts the domains with new ids and links each to the organization. Returns true,
     * also when there are no domains.
     */
    public boolean addOrganizationDomain(Organization org, Connection conn, boolean deleteOld) throws Exception {
        // first remove all domains used by the organization
        if (deleteOld) {
            StringBuilder sql = new StringBuilder();
            // Runs before the duplicate check, so on an update the organization's own current
            // domains no longer count as clashes.
            sql.append("delete from fm_domain where id_c in (select domain_id_c from fm_organization_domain where organization_id_c=? and customer_id_c=?)");
            PreparedStatement pstmt = conn.prepareStatement(sql.toString());
            pstmt.setLong(1, org.getId());
            pstmt.setLong(2, org.getCustomerId());
            pstmt.executeUpdate();
        }

        // With no domains the method stops here, after any old domains were deleted.
        final List<Domain> domains = org.getDomains();
        if (domains == null || domains.size() == 0)
            return true;

        // One placeholder per domain, joined with "or". Example: three domains give "domain_c=? or
        // domain_c=? or domain_c=?".
        StringBuilder sql = new StringBuilder();
        sql.append("select id_c, domain_c from fm_domain where customer_id_c=? and ( ");
        int sz = domains.size();
        for (int i=0; i<sz; ++i) {
            sql.append("domain_c=?");
            if (i < sz-1)
                sql.append(" or ");
        }
        sql.append(")");
        PreparedStatement pstmt = conn.prepareStatement(sql.toString());
        pstmt.setLong(1, org.getCustomerId());
        int index = 2;
        for (int i=0, count=domains.size(); i<count; ++i)
            pstmt.setString(index++, domains.get(i).getDomain());
        ResultSet rset = pstmt.executeQuery();
        // Collects every clash, each followed by a comma, so the error lists them all at once.
        String exists = "";
        while (rset.next())
            exists += rset.getString("domain_c") + ",";
        // The trailing comma is cut before the names go into the ClientException. Example:
        // "a.example,b.example," is reported as "a.example,b.example".
        if (exists.length() > 0)
            throw new ClientException(ServerUtils.createErrorMessage("domain", exists.substring(0, exists.length()-1),
                    "Already_exists"));

        sql = new StringBuilder();
        sql.append("insert into fm_domain (id_c, customer_id_c, domain_c) values(?,?,?)");
        pstmt = conn.prepareStatement(sql.toString());
        // Ids are assigned to the domain objects here so the link batch below can use them.
        for (Domain domain : domains) {
            domain.setId(nextID());
            pstmt.setLong(1, domain.getId());
            pstmt.setLong(2, org.getCustomerId());
            pstmt.setString(3, domain.getDomain());
            pstmt.addBatch();
        }
        pstmt.executeBatch();

        // The links are inserted only after the domain rows, since they refer to those ids.
        sql = new StringBuilder();
        sql.append("insert into fm_organization_domain (customer_id_c, organization_id_c, domain_id_c) values(?,?,?)");
        pstmt = conn.prepareStatement(sql.toString());
        for (Domain domain : domains) {
            pstmt.setLong(1, org.getCustomerId());
            pstmt.setLong(2, org.getId());
            pstmt.setLong(3, domain.getId());
            pstmt.addBatch();
        }
        pstmt.executeBatch();

        return true;
    }

    /**
     * Adds an organization on a local connection; naming and SQL errors are logged and give null.
     */
    public Organization addOrganization(Organization org) throws Exception {
        Connection conn = null;

        try {
            conn = DBUtils.getConnection();
            return addOrganization(org, conn);
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, null, null);
        }

        return null;
    }

    /**
     * The id of the customer's organization with this name, or -1 when none exists. The caller
     * owns the connection; a null one throws NullPointerException.
     */
    public long getOrganizationId(long customerId, String name, Connection conn) throws SQLException {
        if (conn == null)
            throw new NullPointerException("Connection null");

        final StringBuilder sql = new StringBuilder();
        sql.append("select id_c from fm_organization where customer_id_c=? and name_c=?");
        final PreparedStatement pstmt = conn.prepareStatement(sql.toString());
        pstmt.setLong(1, customerId);
        pstmt.setString(2, name);
        final ResultSet rset = pstmt.executeQuery();
        if (rset.next())
            return rset.getLong("id_c");
        return -1;
    }

    /**
     * Inserts the organization on the caller's connection and then its domains. A taken name
     * throws a ClientException. When storing the domains fails, the organization row just inserted
     * is deleted again. Returns the organization, or null for a null argument or after a logged
     * SQL error.
     */
    public Organization addOrganization(Organization org, Connection conn) throws Exception {
        if (org == null)
            return null;

        if (conn == null)
            throw new NullPointerException("Connection null");

        PreparedStatement pstmt = null;
        ResultSet rset = null;

        try {
            // A positive id means the name is taken by this customer.
            long id = getOrganizationId(org.getCustomerId(), org.getName(), conn);
            if (id > 0)
                throw new ClientException(ServerUtils.createErrorMessage("organization", org.getName(), "Already_exists"));

            // -1 marks an organization without an id; any other id is kept as given.
            if (org.getId() == -1)
                org.setId(nextID());

            StringBuilder sql = new StringBuilder();
            sql.append("insert into fm_organization (id_c, customer_id_c, name_c, description_c, group_id_c, shared_c) values(?,?,?,?,?,?)");
            pstmt = conn.prepareStatement(sql.toString());
            pstmt.setLong(1, org.getId());
            pstmt.setLong(2, org.getCustomerId());
            pstmt.setString(3, org.getName());
            pstmt.setString(4, org.getDescription());
            // Without a group, -1 is stored, which the readers below treat as no group since they
            // keep only ids above 0.
            pstmt.setLong(5, org.getGroup() == null ? -1 : org.getGroup().getID());
            pstmt.setInt(6, org.shared() ? 1 : 0);
            pstmt.executeUpdate();

            // Stays false if addOrganizationDomain throws, which is the case when a domain already
            // exists.
            boolean added = false;
            try {
                added = addOrganizationDomain(org, conn, false);
                if (added) {
                    return org;
                }
            } finally {
                if (!added) { // rollback if added failed or a domain was refused
                    // Deleting the new row in the finally undoes the insert, and the exception
                    // that ended the domain step continues after the delete.
                    sql = new StringBuilder();
                    sql.append("delete from fm_organization where id_c=?");
                    pstmt = conn.prepareStatement(sql.toString());
                    pstmt.setLong(1, org.getId());
                    pstmt.executeUpdate();
                }
            }
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            // Only the statement is released; the connection is the caller's.
            DBUtils.close(null, pstmt, rset);
        }

        return null;
    }

    /**
     * Checks that no other organization of the customer has the name, replaces the organization's
     * domains, then updates its row. Returns the organization or null after a logged error.
     */
    public Organization updateOrganization(Organization org) throws Exception {
        if (org == null)
            return null;

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;

        try {
            conn = DBUtils.getConnection();

            // check if exists
            StringBuilder sql = new StringBuilder();
            // Excludes the organization's own id so keeping the same name is allowed.
            sql.append("select id_c from fm_organization where customer_id_c=? and name_c=? and id_c<>?");
            pstmt = conn.prepareStatement(sql.toString());
            pstmt.setLong(1, org.getCustomerId());
            pstmt.setString(2, org.getName());
            pstmt.setLong(3, org.getId());
            rset = pstmt.executeQuery();
            if (rset.next())
                throw new ClientException(ServerUtils.createErrorMessage("organization", org.getName(), "Already_exists"));

            // Domains are replaced before the row update, so a clashing domain stops the update
            // with the old domains already deleted.
            if (!addOrganizationDomain(org, conn, true))
                return null;

            // Updated by id alone; the customer id of the organization is not changed.
            sql = new StringBuilder();
            sql.append("update fm_organization set name_c=?, description_c=?, group_id_c=?, shared_c=? ");
            sql.append("where id_c=?");
            pstmt = conn.prepareStatement(sql.toString());
            pstmt.setString(1, org.getName());
            pstmt.setString(2, org.getDescription());
            pstmt.setLong(3, org.getGroup() == null ? -1 : org.getGroup().getID());
            pstmt.setInt(4, org.shared() ? 1 : 0);
            pstmt.setLong(5, org.getId());
            pstmt.executeUpdate();

            return org;
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, rset);
        }
        return null;
    }

    public Organization getOrganization(long orgId) {
        Connection conn = null;
        try {
            conn = DBUtils.getConnection();
            return getOrganization(orgId, conn);
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, null, null);
        }

        return null;
    }

    /**
     * Lists the organizations a user belongs to, each with its group and domains, on the caller's
     * connection. The join returns one row per organization and domain; rows are merged by
     * organization id, keeping the order in which each organization first appears.
     */
    public List<Organization> getUserOrganizations(long userId, Connection conn) throws SQLException {
        if (conn == null)
            throw new NullPointerException("Error/ connection null");

        List<Organization> orgs = new ArrayList<Organization>();
        StringBuilder sb = new StringBuilder();
        sb.append("select o.id_c, o.customer_id_c, o.name_c, o.description_c, o.group_id_c, o.shared_c, ");
        sb.append("g.name_c as group_name, ");
        sb.append("d.id_c as domainId, d.domain_c ");
        sb.append("from fm_organization o ");
        sb.append("inner join fm_user_organization uo on o.id_c=uo.organization_id_c ");
        sb.append("left join fm_organization_domain od on od.organization_id_c=o.id_c ");
        sb.append("left join fm_domain d on od.domain_id_c=d.id_c ");
        sb.append("left join fm_group g on o.group_id_c=g.id_c ");
        sb.append("where uo.user_id_c=?");
        final PreparedStatement pstmt = conn.prepareStatement(sb.toString());
        pstmt.setLong(1, userId);
        ResultSet rset = pstmt.executeQuery();

        // Maps organization id to the object already built, so later rows for the same
        // organization only add a domain.
        Map<Long, Organization> map = new HashMap<Long, Organization>();
        Organization curOrg;

        while (rset.next()) {
            curOrg = map.get(rset.getLong("id_c"));

            if (curOrg == null) {
                curOrg = new Organization();
                curOrg.setId(rset.getLong("id_c"));

                curOrg.setCustomerId(rset.getLong("customer_id_c"));
                curOrg.setName(rset.getString("name_c"));
                curOrg.setDescription(rset.getString("description_c"));

                // getLong gives 0 for a SQL NULL from the left join, so only positive ids count as
                // a group.
                long groupId = rset.getLong("group_id_c");
                if (groupId > 0) {
                    Group g = new Group();
                    g.setCustomerID(rset.getLong("customer_id_c"));
                    g.setID(groupId);
                    g.setName(rset.getString("group_name"));
                    curOrg.setGroup(g);
                }
                curOrg.setShared(rset.getInt("shared_c") == 1);

                orgs.add(curOrg);
                map.put(curOrg.getId(), curOrg);
            }

            // 0 means the left join found no domain for this row.
            long domainId = rset.getLong("domainId");
            if (domainId > 0) {
                List<Domain> domains = curOrg.getDomains();
                if (domains == null) {
                    domains = new ArrayList<Domain>();
                    curOrg.setDomains(domains);
                }

                Domain domain = new Domain();
                domain.setId(domainId);
                domain.setDomain(rset.getString("domain_c"));
                domain.setCustomerId(curOrg.getCustomerId());
                domains.add(domain);
            }
        }
        pstmt.close();
        rset.close();
        return orgs;
    }

    /**
     * Reads one organization with its group and domains, merging the one-row-per-domain join into
     * one object. Null when no row has the id.
     */
    public Organization getOrganization(long orgId, Connection conn) throws SQLException {
        if (conn == null)
            throw new NullPointerException("Error/ connection null");

        StringBuilder sb = new StringBuilder();
        sb.append("select o.customer_id_c, o.name_c, o.description_c, o.group_id_c, o.shared_c, ");
        sb.append("g.name_c as group_name, ");
        sb.append("d.id_c as domainId, d.domain_c ");
        sb.append("from fm_organization o ");
        sb.append("left join fm_organization_domain od on od.organization_id_c=o.id_c ");
        sb.append("left join fm_domain d on od.domain_id_c=d.id_c ");
        sb.append("left join fm_group g on o.group_id_c=g.id_c ");
        sb.append("where o.id_c=?");
        final PreparedStatement pstmt = conn.prepareStatement(sb.toString());
        pstmt.setLong(1, orgId);
        ResultSet rset = pstmt.executeQuery();

        // Stays null if the query returns no rows.
        Organization org = null;
        while (rset.next()) {
            if (org == null) {
                org = new Organization();
                org.setId(orgId);

                org.setCustomerId(rset.getLong("customer_id_c"));
                org.setName(rset.getString("name_c"));
                org.setDescription(rset.getString("description_c"));

                long groupId = rset.getLong("group_id_c");
                if (groupId > 0) {
                    Group g = new Group();
                    g.setCustomerID(rset.getLong("customer_id_c"));
                    g.setID(groupId);
                    g.setName(rset.getString("group_name"));
                    org.setGroup(g);
                }
                org.setShared(rset.getInt("shared_c") == 1);
            }

            long domainId = rset.getLong("domainId");
            if (domainId > 0) {
                List<Domain> domains = org.getDomains();
                if (domains == null) {
                    domains = new ArrayList<Domain>();
                    org.setDomains(domains);
                }

                Domain domain = new Domain();
                domain.setId(domainId);
                domain.setDomain(rset.getString("domain_c"));
                domain.setCustomerId(org.getCustomerId());
                domains.add(domain);
            }
        }

        pstmt.close();
        rset.close();
        return org;
    }

    /**
     * Lists a customer's organizations with group and domains. With a domain given, only rows
     * carrying that domain are read, so each returned organization lists that one domain rather
     * than all of its domains.
     */
    public List<Organization> getOrganizations(long customerId, @Nullable String domain) {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;

        List<Organization> orgs = new ArrayList<Organization>();
        try {
            localConn = DBUtils.getConnection();
            StringBuilder sql = new StringBuilder();
            sql.append("select o.id_c, o.name_c, o.description_c, o.group_id_c, o.shared_c, ");
            sql.append("d.id_c as domainId, d.domain_c, ");
            sql.append("g.name_c as group_name ");
            sql.append("from fm_organization o ");
            sql.append("left join fm_organization_domain od on od.organization_id_c=o.id_c ");
            sql.append("left join fm_domain d on d.id_c=od.domain_id_c ");
            sql.append("left join fm_group g on o.group_id_c=g.id_c ");
            sql.append("where o.customer_id_c=?");
            // Filtering on d.domain_c also drops organizations without domains, since their joined
            // domain is NULL.
            if (domain != null)
                sql.append(" and d.domain_c=?");
            pstmt = localConn.prepareStatement(sql.toString());
            pstmt.setLong(1, customerId);
            if (domain != null)
                pstmt.setString(2, domain);
            rset = pstmt.executeQuery();
            Map<Long, Organization> map = new HashMap<Long, Organization>();
            Organization curOrg;
            while (rset.next()) {
                curOrg = map.get(rset.getLong("id_c"));
                if (curOrg == null) {
                    curOrg = new Organization();
                    curOrg.setId(rset.getLong("id_c"));

                    curOrg.setCustomerId(customerId);
                    curOrg.setName(rset.getString("name_c"));
                    curOrg.setDescription(rset.getString("description_c"));

                    long groupId = rset.getLong("group_id_c");
                    if (groupId > 0) {
                        Group g = new Group();
                        g.setCustomerID(customerId);
                        g.setID(groupId);
                        g.setName(rset.getString("group_name"));
                        curOrg.setGroup(g);
                    }
                    curOrg.setShared(rset.getInt("shared_c") == 1);

                    orgs.add(curOrg);
                    map.put(curOrg.getId(), curOrg);
                }

                long domainId = rset.getLong("domainId");
                if (domainId > 0) {
                    List<Domain> domains = curOrg.getDomains();
                    if (domains == null) {
                        domains = new ArrayList<Domain>();
                        curOrg.setDomains(domains);
                    }

                    Domain domain1 = new Domain();
                    domain1.setId(domainId);
                    domain1.setCustomerId(customerId);
                    domain1.setDomain(rset.getString("domain_c"));
                    domains.add(domain1);
                }
            }
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, rset);
        }

        return orgs;
    }

    public List<Organization> getOrganizations(long customerId) {
        return getOrganizations(customerId, null);
    }

    /**
     * Deletes the given organizations by id in one statement; true when at least one row was
     * removed, false otherwise or after a logged error.
     */
    public boolean deleteOrganizations(final List<Organization> orgs) {
        Connection localConn = null;
        PreparedStatement pstmt = null;

        try {
            localConn = DBUtils.getConnection();
            StringBuilder sql = new StringBuilder();
            sql.append("delete from fm_organization where ");
            int sz = orgs.size();
            for (int i=0; i<sz; ++i) {
                sql.append("id_c=").append(orgs.get(i).getId());
                if (i < sz-1)
                    sql.append(" or ");
            }
            pstmt = localConn.prepareStatement(sql.toString());
            return pstmt.executeUpdate() > 0;
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, null);
        }
        return false;
    }

    /**
     * Stores a customer's time zone id and offset; true unless an error was logged, whether or not
     * a row matched.
     */
    public boolean updateTimezone(long customerId, TimeZoneData data) {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        try {
            localConn = DBUtils.getConnection();
            pstmt = localConn.prepareStatement("update customer_t set time_zone_id_c=?, time_offset_c=? where customer_id_c=?");
            pstmt.setString(1, data.getId());
            pstmt.setInt(2, data.getOffset());
            pstmt.setLong(3, customerId);
            pstmt.executeUpdate();

            return true;
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, null);
        }

        return false;
    }

    public boolean updateCustomerSiteData(Customer customer) {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        try {
            localConn = DBUtils.getConnection();
            pstmt = localConn.prepareStatement("update customer_t set title_c=?, logo_c=? where customer_id_c=?");
            pstmt.setString(1, customer.getTitle());
            pstmt.setString(2, customer.getLogo());
            pstmt.setLong(3, customer.getId());
            pstmt.executeUpdate();

            return true;
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, null);
        }
        return false;
    }

    /**
     * Saves the customer's host domains and white or black list type, after checking that no other
     * customer already lists any of the domains. An empty entry is skipped; a taken domain throws
     * a ClientException naming it. Returns true on success and false after a logged SQL or naming
     * error.
     */
    public boolean updateCustomerSettings(Customer customer) throws Exception {
        Connection localConn = null;
        PreparedStatement pstmt = null;

        try {
            localConn = DBUtils.getConnection();

            // check if domain exists
            final String domains[] = customer.getDomainArray();
            // Each entry is trimmed before the check, so " help.example " is checked as
            // "help.example".
            for (String domain : domains) {
                domain = domain.trim();
                if (domain.length() == 0)
                    continue;

                pstmt = localConn.prepareStatement("select * from customer_t where host_c like ? and customer_id_c<>?");
                // The pattern finds a domain only where host_c holds it between commas. Example:
                // ",help.example,other.example," matches "help.example"; getCustomerByDomain
                // searches the same way.
                pstmt.setString(1, "%," + domain + ",%");
                pstmt.setLong(2, customer.getId());
                boolean exists = pstmt.executeQuery().next();
                // Closed inside the loop because pstmt is prepared again for each domain.
                DBUtils.close(null, pstmt, null);
                if (exists)
                    throw new ClientException(ServerUtils.createErrorMessage("host", domain, "Already_exists"));
            }

            StringBuilder sql = new StringBuilder();
            sql.append("update customer_t set host_c=?, wblist_type_c=? where customer_id_c=?");
            pstmt = localConn.prepareStatement(sql.toString());
            pstmt.setString(1, customer.getDomains());
            pstmt.setInt(2, customer.getWBListType());
            pstmt.setLong(3, customer.getId());
            pstmt.executeUpdate();

            return true;
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, null);
        }
        return false;
    }

    /**
     * Finds the first customer whose host list holds the trimmed domain; null for a null or blank
     * domain, no match or an error. Storage and staff limits are not read here.
     */
    public Customer getCustomerByDomain(final String domain) {
        if (domain == null)
            return null;

        final String newDomain = domain.trim();
        if (newDomain.length() == 0)
            return null;

        Connection localConn = null;
        PreparedStatement pstmt = null;
        Customer customer = null;
        ResultSet rs = null;
        try {
            localConn = DBUtils.getConnection();
            pstmt = localConn.prepareStatement("SELECT CUSTOMER_ID_C, CUSTOMER_NAME_C, CREATE_TIME_C, " +
                    "DATASOURCE_C, URL_TAIL_C, validated_C, TIME_OFFSET_C, time_zone_id_c, " +
                    "HOST_C, TITLE_C, LOGO_C, wblist_type_c, password_level_c, edition_c, service_end_c, root_c FROM customer_t WHERE HOST_C like ?");
            // Same comma-wrapped pattern as the duplicate check in updateCustomerSettings.
            pstmt.setString(1, "%," + newDomain + ",%");
            rs = pstmt.executeQuery();
            if (rs.next()) {
                customer = new Customer();
                customer.setId(rs.getLong("CUSTOMER_ID_C"));
                customer.setName(rs.getString("CUSTOMER_NAME_C"));
                customer.setCreateTime(rs.getDate("CREATE_TIME_C"));
                customer.setDataSource(rs.getString("DATASOURCE_C"));
                customer.setUrlTail(rs.getString("URL_TAIL_C"));
                customer.setStatus(rs.getShort("validated_C"));
                TimeZoneData data = new TimeZoneData();
                data.setOffset(rs.getInt("time_offset_c"));
                data.setId(rs.getString("time_zone_id_c"));
                customer.setTimeZoneData(data);
                customer.setDomains(rs.getString("HOST_C"));
                customer.setTitle(rs.getString("TITLE_C"));
                customer.setLogo(rs.getString("LOGO_C"));
                customer.setWBListType(rs.getInt("wblist_type_c"));
                customer.setPasswordPolicy(rs.getShort("password_level_c"));
                customer.setEdition(rs.getShort("edition_c"));
                customer.setDeadLine(rs.getTimestamp("service_end_c"));
                customer.setSuper(rs.getInt("root_c") == 1);
                customer.setSub(rs.getInt("root_c") == 2);
            }
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, rs);
        }

        return customer;
    }

    /**
     * Finds the customer whose URL tail equals the given text exactly; null when none matches or
     * the read fails. Staff count is not read here.
     */
    public Customer getCustomerByURL(final String url) {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        Customer customer = null;
        ResultSet rs = null;
        try {
            localConn = DBUtils.getConnection();
            pstmt = localConn.prepareStatement(
                    "SELECT CUSTOMER_ID_C, CUSTOMER_NAME_C, " +
                    "CREATE_TIME_C, DATASOURCE_C, URL_TAIL_C, " +
                    "validated_C, TIME_OFFSET_C,time_zone_id_c, HOST_C, " +
                    "TITLE_C, LOGO_C, wblist_type_c, password_level_c, edition_c, service_end_c, " +
                    "disk_used_c, additional_storage_c, root_c " +
                    "FROM customer_t WHERE URL_TAIL_C=?");
            pstmt.setString(1, url);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                customer = new Customer();
                customer.setId(rs.getLong("CUSTOMER_ID_C"));
                customer.setName(rs.getString("CUSTOMER_NAME_C"));
                customer.setCreateTime(rs.getDate("CREATE_TIME_C"));
                customer.setDataSource(rs.getString("DATASOURCE_C"));
                customer.setUrlTail(rs.getString("URL_TAIL_C"));
                customer.setStatus(rs.getShort("validated_C"));
                TimeZoneData data = new TimeZoneData();
                data.setOffset(rs.getInt("time_offset_c"));
                data.setId(rs.getString("time_zone_id_c"));
                customer.setTimeZoneData(data);
                customer.setDomains(rs.getString("HOST_C"));
                customer.setTitle(rs.getString("TITLE_C"));
                customer.setLogo(rs.getString("LOGO_C"));
                customer.setWBListType(rs.getInt("wblist_type_c"));
                customer.setPasswordPolicy(rs.getShort("password_level_c"));
                customer.setEdition(rs.getShort("edition_c"));
                customer.setDeadLine(rs.getTimestamp("service_end_c"));
                customer.setUsedStorage(rs.getLong("disk_used_c"));
                customer.setAdditionalStorage(rs.getInt("additional_storage_c"));
                customer.setSuper(rs.getInt("root_c") == 1);
                customer.setSub(rs.getInt("root_c") == 2);
            }
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, rs);
        }

        return customer;
    }

    /**
     * Stores a new edition; true unless an error was logged, also when no row matched.
     */
    public boolean updateCustomerEdition(long customerId, short edition) throws Exception {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        try {
            localConn = DBUtils.getConnection();
            pstmt = localConn.prepareStatement("update customer_t set edition_c=? where customer_id_c=?");
            pstmt.setShort(1, edition);
            pstmt.setLong(2, customerId);
            pstmt.executeUpdate();

            return true;
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, null);
        }
        return false;
    }

    /**
     * The stored disk usage, 0 when the customer is missing or the read fails.
     */
    public long getCustomerDiskUsage(long customerId) {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        try {
            localConn = DBUtils.getConnection();
            pstmt = localConn.prepareStatement("select disk_used_c from customer_t where customer_id_c=?");
            pstmt.setLong(1, customerId);
            rset = pstmt.executeQuery();
            if (rset.next())
                return rset.getLong("disk_used_c");
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, rset);
        }
        return 0l;
    }

    /**
     * Recomputes usage from TicketFile.getCustomerStorageMB and stores it through the overload
     * below.
     */
    public boolean updateCustomerDiskUsage(long customerId) {
        return updateCustomerDiskUsage(customerId, TicketFile.getCustomerStorageMB(customerId));
    }

    public boolean updateCustomerDiskUsage(long customerId, long usedStorage) {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        try {
            localConn = DBUtils.getConnection();
            pstmt = localConn.prepareStatement("update customer_t set disk_used_c=? where customer_id_c=?");
            pstmt.setLong(1, usedStorage);
            pstmt.setLong(2, customerId);
            pstmt.executeUpdate();

            return true;
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, null);
        }
        return false;
    }

    /**
     * Stores the password level. Errors are logged and not rethrown, despite the throws clause.
     */
    public void updatePasswordPolicy(long customerId, final short level) throws Exception {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        try {
            localConn = DBUtils.getConnection();
            // The last condition skips the write when the stored level is already the given one.
            pstmt = localConn.prepareStatement("update customer_t set password_level_c=? where customer_id_c=? and password_level_c<>?");
            pstmt.setShort(1, level);
            pstmt.setLong(2, customerId);
            pstmt.setShort(3, level);
            pstmt.executeUpdate();
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, null);
        }
    }

    /**
     * Counts customers per edition, leaving out customer 0. Editions 0 to 3 are pre-filled with 0
     * so they appear even with no customers; any other edition found is added with its count.
     */
    public Map<Short, Integer> editionCustomer() {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        Map<Short, Integer> editionMap = new HashMap<Short, Integer>();

        // Seeds the keys before the query; rows returned for these editions overwrite the zeros.
        editionMap.put((short) 0, 0);
        editionMap.put((short) 2, 0);
        editionMap.put((short) 1, 0);
        editionMap.put((short) 3, 0);

        try {
            localConn = DBUtils.getConnection();
            pstmt = localConn.prepareStatement("select count(customer_id_c) as cnt, edition_c from customer_t where customer_id_c>0 group by edition_c");
            rset = pstmt.executeQuery();
            while (rset.next())
                editionMap.put(rset.getShort("edition_c"), rset.getInt("cnt"));
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, rset);
        }

        return editionMap;
    }

    /**
     * Counts tickets with mark_c 0 over all customers but 0; 0 after an error.
     */
    public int getTotalTicket() {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;

        try {
            localConn = DBUtils.getConnection();
            pstmt = localConn.prepareStatement("select count(id_c) as cnt from fm_ticket where customer_id_c>0 and mark_c=0");
            rset = pstmt.executeQuery();
            if (rset.next())
                return rset.getInt("cnt");
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, rset);
        }

        return 0;
    }

    /**
     * Counts users of all customers but 0; 0 after an error.
     */
    public int getTotalUser() {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;

        try {
            localConn = DBUtils.getConnection();
            pstmt = localConn.prepareStatement("select count(id_c) as cnt from user_t where customer_id_c>0");
            rset = pstmt.executeQuery();
            if (rset.next())
                return rset.getInt("cnt");
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, rset);
        }

        return 0;
    }

    /**
     * Returns the number of announcements (type 0) of a customer that pass the filters and adds
     * one page of them to the list. The parameter "valid" set to "true" keeps those whose end date
     * is not before today; anonymous and end users see only those with status 1. Content longer
     * than 128 characters as plain text is cut to a summary.
     */
    public int getAnnouncements(long customerId, SimplePagingConfig config, List<Announcement> announcements, User user) {
        int totalCount = 0;

        Connection localConn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;

        // we have to adjust the date in database according to the time zone difference
        String userTz = null,
                customerTz = null;

        // Time zone conversion applies only for a user with a time zone id; otherwise both offsets
        // stay null. The customer side comes from getCustomerTimeZone, which returns the JVM's
        // default zone.
        if (user != null && user.getTimezoneID() != null) {
            TimeZone t = getCustomerTimeZone(customerId);
            customerTz = getTzInHour(t.getRawOffset());
            t = TimeZone.getTimeZone(user.getTimezoneID());
            userTz = getTzInHour(t.getRawOffset());
        }
        try {
            localConn = DBUtils.getConnection();
            StringBuilder sql = new StringBuilder();
            sql.append("select count(id_c) as cnt from fm_announcement where customer_id_c=").
                    append(customerId).append(" and  type_c=").append(0);
            // Only the exact text "true" turns the validity filter on.
            final boolean validOnly = "true".equals(config.getParameter("valid"));
            if (validOnly)
                sql.append(" and (to_c is null or cast(").
                        append(SQL.getInstance().getConvertTzField("to_c", userTz, customerTz)).
                        append(" as date)>=cast(").append(SQL.getInstance().
                        getConvertTzField("current_timestamp", userTz, customerTz)).append(" as date))");

            // anonymous and end users only see announcements visible to end users
            boolean visibleOnly = user == null || user.isEndUser();
            // Staff users, whose isEndUser is false, also see announcements with status 0.
            if (visibleOnly)
                sql.append(" and status_c=1");

            pstmt = localConn.prepareStatement(sql.toString());

            rset = pstmt.executeQuery();
            if (rset.next())
                totalCount = rset.getInt("cnt");

            // With no matches the page query is not run.
            if (totalCount == 0)
                return totalCount;

            StringBuilder query = new StringBuilder();
            query.append("select id_c, title_c, content_c, from_c, to_c, type_c, status_c from fm_announcement where customer_id_c=").
                    append(customerId).append(" and  type_c=").append(0);
            if (validOnly)
                query.append(" and (to_c is null or cast(").append(SQL.getInstance().getConvertTzField("to_c", userTz, customerTz)).
                        append(" as date)>=cast(").
                        append(SQL.getInstance().getConvertTzField("current_timestamp", userTz, customerTz)).
                        append(" as date))");

            if (visibleOnly)
                query.append(" and status_c=1");

            // SQL.getPagingSQL wraps the filtered query with the config's offset and limit.
            pstmt = localConn.prepareStatement(SQL.getInstance().
                    getPagingSQL(query.toString(), config.getOffset(), config.getLimit()));
            rset = pstmt.executeQuery();
            while (rset.next()) {
                Announcement a = new Announcement();
                a.setId(rset.getLong("id_c"));
                a.setTitle(rset.getString("title_c"));
                String content = rset.getString("content_c");
                // The length test uses the text with HTML tags stripped and trimmed; shorter texts
                // keep their original HTML.
                String stripped = StringUtils.stripHtmlTags(content);
                // Example: a text of 300 characters after stripping becomes its first 128
                // characters, trimmed, plus "...", and is flagged as a summary.
                if (stripped != null && stripped.trim().length() > 128) {
                    a.setSummary(true);
                    content = stripped.substring(0, 128).trim() + "...";
                }
                a.setContent(content);
                a.setFrom(rset.getTimestamp("from_c"));
                a.setTo(rset.getTimestamp("to_c"));
                a.setVisibleToEndUser(rset.getInt("status_c") == 1);
                announcements.add(a);
            }
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, rset);
        }

        return totalCount;
    }

    /**
     * Rewrites title, content, visibility and dates of an announcement by id; its type is not
     * changed. Returns the announcement or null after a logged error.
     */
    public Announcement updateAnnouncement(Announcement a) {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        try {
            localConn = DBUtils.getConnection();
            pstmt = localConn.prepareStatement("update fm_announcement set title_c=?, content_c=?, status_c=?, from_c=?, to_c=? where id_c=?");
            pstmt.setString(1, a.getTitle());
            pstmt.setString(2, a.getContent());
            pstmt.setInt(3, a.visibleToEndUser() ? 1 : 0);
            // A missing start date becomes now, and that value is also set on the object returned.
            if (a.getFrom() == null)
                a.setFrom(Calendar.getInstance().getTime());
            pstmt.setTimestamp(4, new Timestamp(a.getFrom().getTime()));
            pstmt.setTimestamp(5, a.getTo() == null ? null : new Timestamp(a.getTo().getTime()));
            pstmt.setLong(6, a.getId());
            pstmt.executeUpdate();

            return a;
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, null);
        }

        return null;
    }

    /**
     * Inserts an announcement of the type it carries with a new id, returning it with that id or
     * null after a logged error.
     */
    public Announcement addAnnouncement(long customerId, Announcement a) {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        try {
            localConn = DBUtils.getConnection();
            pstmt = localConn.prepareStatement("insert into fm_announcement (id_c, customer_id_c, title_c, content_c, type_c, status_c, from_c, to_c) values(?,?,?,?,?,?,?,?)");
            a.setId(nextID());
            pstmt.setLong(1, a.getId());
            pstmt.setLong(2, customerId);
            pstmt.setString(3, a.getTitle());
            pstmt.setString(4, a.getContent());
            pstmt.setInt(5, a.getType());
            pstmt.setInt(6, a.visibleToEndUser() ? 1 : 0);
            if (a.getFrom() == null)
                a.setFrom(Calendar.getInstance().getTime());
            pstmt.setTimestamp(7, new Timestamp(a.getFrom().getTime()));
            pstmt.setTimestamp(8, a.getTo() == null ? null : new Timestamp(a.getTo().getTime()));
            pstmt.executeUpdate();

            return a;
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, null);
        }

        return null;
    }

    /**
     * Deletes the given announcements by id in one statement; true when at least one row was
     * removed.
     */
    public boolean deleteAnnouncements(final List<Announcement> announcements) {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        try {
            localConn = DBUtils.getConnection();
            StringBuilder sql = new StringBuilder();
            sql.append("delete from fm_announcement where ");
            // The first id is written without the leading "or", so the list yields "id_c=1 or
            // id_c=2".
            boolean first = true;
            for (Announcement a : announcements) {
                if (first) {
                    sql.append("id_c=").append(a.getId());
                    first = false;
                } else {
                    sql.append(" or id_c=").append(a.getId());
                }
            }

            pstmt = localConn.prepareStatement(sql.toString());
            return pstmt.executeUpdate() > 0;
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, null);
        }
        return false;
    }

    public boolean deleteAnnouncement(final Announcement a) {
        if (a != null) {
            List<Announcement> list = new ArrayList<Announcement>();
            list.add(a);
            return deleteAnnouncements(list);
        }
        return false;
    }

    public Announcement getAnnouncement(final Announcement a) {
        return getAnnouncement(a.getId());
    }

    /**
     * Returns the customer's welcome page, the announcement of type 1, or null when there is none
     * or the read fails. With ongoingOnly, one whose end date is before today is ignored; the
     * comparison uses the database's current date with no zone conversion.
     */
    public Announcement getWelcome(long customerId, boolean ongoingOnly) {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        try {
            localConn = DBUtils.getConnection();
            StringBuilder sql = new StringBuilder();
            sql.append("select id_c, title_c, content_c, from_c, to_c, type_c, status_c from fm_announcement where customer_id_c=? and type_c=").
                    append(1);
            // A null end date means no end, so such a page always passes.
            if (ongoingOnly)
                sql.append(" and (to_c is null or cast(to_c as date)>=cast(current_timestamp as date))");
            pstmt = localConn.prepareStatement(sql.toString());
            pstmt.setLong(1, customerId);
            rset = pstmt.executeQuery();
            if (rset.next()) {
                Announcement a = new Announcement();
                a.setId(rset.getLong("id_c"));
                a.setTitle(rset.getString("title_c"));
                a.setContent(rset.getString("content_c"));
                a.setFrom(rset.getTimestamp("from_c"));
                a.setTo(rset.getTimestamp("to_c"));
                a.setVisibleToEndUser(rset.getInt("status_c") == 1);
                return a;
            }
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, rset);
        }

        return null;
    }

    /**
     * Reads any announcement by id, whatever its type or customer; null when missing or on error.
     */
    public Announcement getAnnouncement(final long id) {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        try {
            localConn = DBUtils.getConnection();
            StringBuilder sql = new StringBuilder();
            sql.append("select id_c, title_c, content_c, from_c, to_c, type_c, status_c from fm_announcement where id_c=").
                    append(id);
            pstmt = localConn.prepareStatement(sql.toString());
            rset = pstmt.executeQuery();
            if (rset.next()) {
                Announcement a = new Announcement();
                a.setId(id);
                a.setTitle(rset.getString("title_c"));
                a.setContent(rset.getString("content_c"));
                a.setFrom(rset.getTimestamp("from_c"));
                a.setTo(rset.getTimestamp("to_c"));
                a.setVisibleToEndUser(rset.getInt("status_c") == 1);
                return a;
            }
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, rset);
        }

        return null;
    }

    /**
     * Sets up a fresh installation when customer_t is empty: the default customer 0, an admin user
     * with id 0, two ticket types, four statuses and the welcome page. With any customer row
     * present nothing is written.
     */
    public void checkDefaultCustomer() {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        try {
            localConn = DBUtils.getConnection();
            pstmt = localConn.prepareStatement("select count(*) as cnt from customer_t");
            rset = pstmt.executeQuery();
            if (rset.next()) {
                int count = rset.getInt("cnt");
                // Runs only on an empty table, so repeated calls do not add a second default
                // customer.
                if (count == 0) {
                    Calendar c = Calendar.getInstance();
                    // Offset in minutes of the JVM's default zone at this moment, daylight saving
                    // included. Example: 28800000 ms gives 28800000 / 60 / 1000, that is 480.
                    int offset = TimeZone.getDefault().getOffset(c.getTimeInMillis()) / 60 / 1000;
                    // Old US zone ids are replaced by their America equivalents before they are
                    // stored.
                    String tzID = normalizedTimeZone(TimeZone.getDefault().getID());

                    // init a default customer
                    pstmt = localConn.prepareStatement("insert into customer_t (customer_id_c, customer_name_c, create_time_c, " +
                            "validated_c, time_offset_c, time_zone_id_c, edition_c) values(?,?,?,?,?,?,?)");
                    // Customer 0 is the id getCustomer(Map) falls back to and the id that
                    // getCustomers and the statistics leave out.
                    pstmt.setLong(1, 0);
                    pstmt.setString(2, "default");
                    pstmt.setTimestamp(3, new Timestamp(c.getTime().getTime()));
                    pstmt.setInt(4, 1);
                    pstmt.setInt(5, offset);
                    pstmt.setString(6, tzID);
                    pstmt.setShort(7, (short) 2);
                    pstmt.executeUpdate();

                    // initialize the admin account
                    pstmt = localConn.prepareStatement("insert into user_t (id_c, name_c, password_c, role_c, customer_id_c, validated_c, time_offset_c, time_zone_id_c, register_date_c) values(?,?,?,?,?,?,?,?,?)");
                    // The admin user gets id 0, customer 0, the same offset and zone as the
                    // default customer and today as its register date.
                    pstmt.setLong(1, 0);
                    pstmt.setString(2, "admin");
                    pstmt.setString(3, "21232f297a57a5a743894a0e4a801fc3");
                    pstmt.setInt(4, 0);
                    pstmt.setLong(5, 0);
                    pstmt.setInt(6, 1);
                    pstmt.setInt(7, offset);
                    pstmt.setString(8, tzID);
                    pstmt.setTimestamp(9, new Timestamp(c.getTime().getTime()));
                    pstmt.executeUpdate();

                    // initialize ticket types
                    pstmt = localConn.prepareStatement("insert into fm_ticket_type (id_c, customer_id_c, name_c, " +
                            "link_to_problem_c, with_date_c, default_c, deleted_c) values(?,?,?,?,?,?,?)");
                    // Two ticket types with ids 0 and 1 are sent in one batch; both are marked
                    // default and not deleted.
                    pstmt.setLong(1, 0);
                    pstmt.setLong(2, 0);
                    pstmt.setString(3, "request");
                    pstmt.setInt(4, 1);
                    pstmt.setInt(5, 0);
                    pstmt.setInt(6, 1);
                    pstmt.setInt(7, 0);
                    pstmt.addBatch();

                    pstmt.setLong(1, 1);
                    pstmt.setLong(2, 0);
                    pstmt.setString(3, "problem");
                    pstmt.setInt(4, 0);
                    pstmt.setInt(5, 1);
                    pstmt.setInt(6, 1);
                    pstmt.setInt(7, 0);
                    pstmt.addBatch();
                    pstmt.executeBatch();

                    // Four statuses with ids 0 to 3, all default and not deleted, sent in one
                    // batch.
                    pstmt = localConn.prepareStatement("insert into fm_status (id_c, customer_id_c, name_c, default_c, deleted_c) values(?,?,?,?,?)");
                    pstmt.setLong(1, 0);
                    pstmt.setLong(2, 0);
                    pstmt.setString(3, "open");
                    pstmt.setInt(4, 1);
                    pstmt.setInt(5, 0);
                    pstmt.addBatch();

                    pstmt.setLong(1, 1);
                    pstmt.setLong(2, 0);
                    pstmt.setString(3, "pending");
                    pstmt.setInt(4, 1);
                    pstmt.setInt(5, 0);
                    pstmt.addBatch();

                    pstmt.setLong(1, 2);
                    pstmt.setLong(2, 0);
                    pstmt.setString(3, "solved");
                    pstmt.setInt(4, 1);
                    pstmt.setInt(5, 0);
                    pstmt.addBatch();

                    pstmt.setLong(1, 3);
                    pstmt.setLong(2, 0);
                    pstmt.setString(3, "closed");
                    pstmt.setInt(4, 1);
                    pstmt.setInt(5, 0);
                    pstmt.addBatch();

                    pstmt.executeBatch();

                    // Uses addAnnouncement, which opens its own connection, so the welcome page is
                    // stored separately from the rows above.
                    initWelcome(0);
                }
            }
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, rset);
        }
    }

    /**
     * Stores a welcome page (type 1) with placeholder title and content for the customer; failures
     * are logged inside addAnnouncement.
     */
    private void initWelcome(long customerId) {
        Announcement a = new Announcement();
        a.setTitle("Welcome Page Title");
        a.setContent("You can customize the content through \"Admin/Welcome Page\"" +
                "<br clear=all><p>Documentation: <a href=http://www.helpdesk.example/docs.php>" +
                "http://www.helpdesk.example/docs.php</a>");
        a.setType(1);

        addAnnouncement(customerId, a);
    }

    /**
     * Maps legacy US zone ids to their America equivalents and keeps any other id unchanged. The
     * Pacific test uses startsWith, so every id beginning with "US/Pacific" maps to
     * America/Los_Angeles.
     */
    private static String normalizedTimeZone(String tzID) {
        if (tzID.startsWith("US/Pacific")) {
            return "America/Los_Angeles";
        } else if (tzID.equals("US/Mountain")) {
            return "America/Denver";
        } else if (tzID.equals("US/Central")) {
            return "America/Chicago";
        } else if (tzID.equals("US/Eastern")) {
            return "America/New_York";
        } else {
            return tzID;
        }
    }

    /**
     * Reads the full customer row only to return its time zone data.
     */
    public TimeZoneData getCustomerTimezoneData(final long customerID) {
        return getCustomer(customerID).getTimeZoneData();
    }

    /**
     * The customer id is not consulted; the JVM's default zone is returned for every customer.
     */
    public TimeZone getCustomerTimeZone(final long customerID) {
        return TimeZone.getDefault();
    }

    // Returns a date in the default time zone whose wall-clock fields equal those of lastSeen in timeZone
    public static Date changeTimeZone(Date lastSeen, TimeZone timeZone) {
        // Example: an instant at 08:00 in timeZone, with a default zone 8 hours ahead of it, comes
        // back as the instant that reads 08:00 on the default zone's clock.
        Calendar c = Calendar.getInstance(timeZone);
        c.setTimeInMillis(lastSeen.getTime());

        Calendar defCalendar = Calendar.getInstance();
        defCalendar.set(Calendar.YEAR, c.get(Calendar.YEAR));
        defCalendar.set(Calendar.MONTH, c.get(Calendar.MONTH));
        defCalendar.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));
        defCalendar.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
        defCalendar.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
        defCalendar.set(Calendar.SECOND, c.get(Calendar.SECOND));
        defCalendar.set(Calendar.MILLISECOND, c.get(Calendar.MILLISECOND));

        return defCalendar.getTime();
    }

    /**
     * Returns the super customer that lists this customer as a sub in fm_sub_customer, or null
     * when none does or the read fails.
     */
    public Customer getSuperCustomer(long subCustomerId) {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;

        try {
            localConn = DBUtils.getConnection();
            pstmt = localConn.prepareStatement("SELECT CUSTOMER_ID_C from fm_sub_customer where sub_customer_id_c=?");
            pstmt.setLong(1, subCustomerId);
            rset = pstmt.executeQuery();
            if (!rset.next())
                return null;

            return getCustomer(rset.getLong("customer_id_c"));
        } catch (SQLException e) {
            _logger.error("", e);
        } catch (NamingException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, rset);
        }
        return null;
    }

    /**
     * Lists the customers linked as subs of the given customer, with the narrower column set of
     * the name lookup.
     */
    public ArrayList<Customer> getSubCustomers(long customerID) {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        final ArrayList<Customer> list = new ArrayList<Customer>();
        try {
            localConn = DBUtils.getConnection();
            pstmt = localConn.prepareStatement(
                    "SELECT CUSTOMER_ID_C, CUSTOMER_NAME_C, CREATE_TIME_C, " +
                    "DATASOURCE_C, URL_TAIL_C, validated_C, HOST_C, TITLE_C, LOGO_C, password_level_c, max_staff_count_c," +
                    " additional_storage_c, root_c FROM customer_t WHERE customer_id_c in (" +
                    "select sub_customer_id_c from fm_sub_customer where customer_id_c=?)");
            pstmt.setLong(1, customerID);
            rset = pstmt.executeQuery();
            Customer newone;
            while (rset.next()) {
                newone = new Customer();
                newone.setId(rset.getLong("CUSTOMER_ID_C"));
                newone.setName(rset.getString("CUSTOMER_NAME_C"));
                newone.setCreateTime(rset.getDate("CREATE_TIME_C"));
                newone.setDataSource(rset.getString("DATASOURCE_C"));
                newone.setUrlTail(rset.getString("URL_TAIL_C"));
                newone.setStatus(rset.getShort("validated_C"));
                newone.setDomains(rset.getString("HOST_C"));
                newone.setTitle(rset.getString("TITLE_C"));
                newone.setLogo(rset.getString("LOGO_C"));
                newone.setPasswordPolicy(rset.getShort("password_level_c"));
                newone.setMaxStaffCount(rset.getShort("max_staff_count_c"));
                newone.setAdditionalStorage(rset.getShort("additional_storage_c"));
                newone.setSuper(rset.getInt("root_c") == 1);
                newone.setSub(rset.getInt("root_c") == 2);
                list.add(newone);
            }
        } catch (NamingException e) {
            _logger.error("", e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, rset);
        }

        return list;
    }

    /**
     * Makes the customer a super customer with exactly the given subs. New subs are linked, marked
     * root_c 2 and get a copy of each technician of the super customer; subs no longer listed are
     * unlinked, reset to root_c 0 and lose those copies. Returns true on success and false after a
     * logged error.
     */
    public boolean setSubCustomers(Customer customer, List<Customer> subCustomers) {
        Connection localConn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;

        try {
            localConn = DBUtils.getConnection();
            pstmt = localConn.prepareStatement("update customer_t set root_c=1 where customer_id_c=?");
            pstmt.setLong(1, customer.getId());
            pstmt.executeUpdate();

            // The current links, used to tell new subs from removed ones.
            pstmt = localConn.prepareStatement("select * from fm_sub_customer where customer_id_c=?");
            pstmt.setLong(1, customer.getId());
            rset = pstmt.executeQuery();
            List<Long> oldSubs = new ArrayList<Long>();
            while (rset.next())
                oldSubs.add(rset.getLong("sub_customer_id_c"));

            pstmt = localConn.prepareStatement("insert into fm_sub_customer (customer_id_c, sub_customer_id_c) values(?, ?)");
            PreparedStatement pstmt1 = localConn.prepareStatement("update customer_t set root_c=2 where customer_id_c=?");
            List<Long> newIds = new ArrayList<Long>();
            // newIds collects every requested sub, including ones already linked, so the removal
            // pass keeps them.
            for (Customer c : subCustomers) {
                newIds.add(c.getId());
                // Already-linked subs are skipped, so their technicians are not copied twice.
                if (oldSubs.contains(c.getId()))
                    continue;

                // add into the sub customer table
                pstmt.setLong(1, customer.getId());
                // The link row and the root_c 2 mark are batched and only sent after the loop.
                pstmt.setLong(2, c.getId());
                pstmt.addBatch();

                pstmt1.setLong(1, c.getId());
                pstmt1.addBatch();

                // add the technicians into the sub customer account
                List<User> tecs = DaoManager.getInstance().getUserDao(customer.getId()).getAllTechnicians(customer.getId());
                // Technicians are read again for each new sub, since the loop below changes the
                // objects it gets.
                for (User u : tecs) {
                    // Copy ids come from the absolute difference of the ids. Example: sub 100 and
                    // technician 7 give copy id 93. The removal pass recomputes the id the same
                    // way to find the copy.
                    u.setId(Math.abs(c.getId() - u.getId()));
                    u.setName(u.getName() + "@" + customer.getName() + "." + c.getName());
                    u.setCustomerID(c.getId());
                    try {
                        // A failed copy is logged and the loop goes on with the next technician.
                        DaoManager.getInstance().getUserDao(c.getId()).addUser(u, null);
                    } catch (Exception e) {
                        _logger.error("", e);
                    }
                }
            }
            // update root field
            pstmt1.executeBatch();
            // The root_c marks are sent before the link rows.
            pstmt.executeBatch();

            // Becomes true when any old sub is missing from the new list; only then are the
            // removal batches sent.
            boolean update = false;
            pstmt = localConn.prepareStatement("delete from fm_sub_customer where customer_id_c=? and sub_customer_id_c=?");
            pstmt1 = localConn.prepareStatement("update customer_t set root_c=0 where customer_id_c=?");
            // Read once for all removed subs; the copies are found by id, so only technicians
            // still on the super customer can be matched.
            List<User> tecs = DaoManager.getInstance().getUserDao(customer.getId()).getAllTechnicians(customer.getId());
            for (Long l : oldSubs) {
                if (newIds.contains(l))
                    continue;

                // delete them as sub customer and remove their technicians
                pstmt.setLong(1, customer.getId());
                pstmt.setLong(2, l);
                pstmt.addBatch();

                pstmt1.setLong(1, l);
                pstmt1.addBatch();

                update = true;

                // Each copy is looked up in the sub by the same id formula used when it was made.
                for (User u : tecs) {
                    // Unlike the copy pass, the difference is taken as sub id minus technician id,
                    // which gives the same absolute value.
                    User tec = DaoManager.getInstance().getUserDao(l).getUser(Math.abs(l-u.getId()));
                    if (tec != null)
                        DaoManager.getInstance().getUserDao(l).deleteUser(tec, u);
                }
            }
            // Empty batches are not sent when nothing was removed.
            if (update) {
                pstmt.executeBatch();
                pstmt1.executeBatch();
            }

            // Reported as success once both passes ran; copy failures were only logged.
            return true;
        } catch (SQLException e) {
            _logger.error("", e);
        } catch (NamingException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(localConn, pstmt, rset);
        }

        return false;
    }
}
