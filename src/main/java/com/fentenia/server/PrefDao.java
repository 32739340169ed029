/*
 * Handles per-customer persistence for four areas: user and customer preferences stored as XML
 * text, the account owner record, billing orders, and an email allow/deny list. Most methods open
 * their own connection with getConnection, bind the customer id from the base class, and release
 * the connection, statement and result set through DBUtils.close in a finally block. Preference
 * objects go through ObjectXMLConvertor: toXML when writing a column and fromXML when reading one.
 * When a stored value cannot be decoded, the read path deletes or nulls that value, so the next
 * read returns nothing instead of failing again. SQLExceptions are logged and turned into a null
 * or false result, and emailAllowed is built on getWBList.
 */
package com.fentenia.server;

import com.common.client.data.ClientException;
import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.common.server.SQL;
import com.common.server.ServerUtils;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.fentenia.data.AccountOrder;
import com.fentenia.data.AccountOwner;
import com.fentenia.data.PortletConfig;
import com.fentenia.data.PrefAdmin;
import com.fentenia.data.PrefEndUser;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.PrefGlobal.PrefCustomerSettings;
import com.fentenia.data.PrefPersonal;
import com.fentenia.data.PrefPersonal.PrefAppearance;
import com.fentenia.data.PrefPersonal.PrefDashboard;
import com.fentenia.data.PrefPersonal.PrefGeneral;
import com.fentenia.data.PrefTechnician;
import com.fentenia.data.PrefTechnician.PrefPermission;
import com.fentenia.data.User;
import com.fentenia.data.UserAdmission.WBData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Rows are scoped by getCustomerID() from the base class in every method except saveOrder, which
 * takes the customer id from the order it is given.
 */
public class PrefDao extends Dao4Customer {
    static Log _logger = LogFactory.getLog(PrefDao.class);

    /**
     * The customer id goes to Dao4Customer, and the getCustomerID() used by the queries below
     * comes from there.
     */
    public PrefDao(long customerId) {
        super(customerId);
    }

    /**
     * Loads a user's personal preferences, picking the subclass from the user's role and decoding
     * each XML column that is not null. It returns null when no row matches, when any SQLException
     * occurs, or when decoding fails; in that last case the row is deleted first.
     */
    public PrefPersonal getPrefPersonal(long userId) {
        Connection conn = null;
        PreparedStatement prep = null;
        ResultSet rs = null;

        try {
            conn = getConnection();
            StringBuilder query = new StringBuilder();
            query.append("select p.customer_id_c, p.user_id_c, p.pref_general_c, p.pref_appearance_c, p.pref_dashboard_c, p.pref_permission_c, ");
            query.append("u.role_c ");
            query.append("from fm_personal_pref p ");
            // The join on user_t is what supplies role_c, so a preference row whose user is
            // missing from user_t is not found at all.
            query.append("inner join user_t u on (u.customer_id_c=p.customer_id_c and p.user_id_c=u.id_c) ");
            query.append("where p.user_id_c=? and p.customer_id_c=?");
            // A forward-only, read-only cursor is enough because at most the first row is read.
            prep = conn.prepareStatement(query.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            prep.setLong(1, userId);
            prep.setLong(2, getCustomerID());
            rs = prep.executeQuery();

            // The body returns or breaks during the first pass, so this loop never reads past one
            // row.
            while (rs.next()) {
                try {
                    String xml1 = rs.getString("pref_general_c");
                    String xml2 = rs.getString("pref_appearance_c");
                    String xml3 = rs.getString("pref_dashboard_c");
                    String xml4 = rs.getString("pref_permission_c");

                    PrefGeneral general = null;
                    PrefAppearance appearance = null;
                    PrefDashboard dashboard = null;
                    PrefPermission permission = null;

                    // role_c: 1 administrator, 2 technician, 3 end user
                    int role = rs.getInt("role_c");
                    PrefPersonal prefPersonal = null;
                    // Any role value other than 1, 2 or 3 falls back to the plain PrefPersonal,
                    // and for that result the permission column is never decoded.
                    switch (role) {
                    case 1:
                        prefPersonal = new PrefAdmin();
                        break;
                    case 3:
                        prefPersonal = new PrefEndUser();
                        break;
                    case 2:
                        prefPersonal = new PrefTechnician();
                        break;
                    default:
                        prefPersonal = new PrefPersonal();
                        break;
                    }

                    // A null column leaves that part unset on the new object instead of failing,
                    // so a user who has saved only one part still gets a result.
                    if (xml1 != null) {
                        general = (PrefGeneral) ObjectXMLConvertor.getInstance().fromXML(xml1);
                        prefPersonal.setPrefGeneral(general);
                    }

                    if (xml2 != null) {
                        appearance = (PrefAppearance) ObjectXMLConvertor.getInstance().fromXML(xml2);
                        prefPersonal.setPrefAppearance(appearance);
                    }

                    if (xml3 != null) {
                        dashboard = (PrefDashboard) ObjectXMLConvertor.getInstance().fromXML(xml3);
                        prefPersonal.setPrefDashboard(dashboard);
                    }

                    // Permission XML is decoded only for technicians; for administrators and end
                    // users the column is ignored even when it holds a value.
                    if ((prefPersonal instanceof PrefTechnician) && xml4 != null) {
                        permission = (PrefPermission) ObjectXMLConvertor.getInstance().fromXML(xml4);
                        ((PrefTechnician) prefPersonal).setPrefPermission(permission);
                    }
                    return prefPersonal;
                } catch (Exception e) {
                    _logger.error("", e);
                    // The reader and its statement are closed before prep is reused for the
                    // delete, while the connection is kept open for it.
                    DBUtils.close(null, prep, rs);
                    // An SQLException thrown by this delete is not caught here; it goes to the
                    // outer catch, which logs it and also returns null.
                    prep = conn.prepareStatement("delete from fm_personal_pref where user_id_c=? and customer_id_c=?");
                    prep.setLong(1, userId);
                    prep.setLong(2, getCustomerID());
                    prep.executeUpdate();
                    DBUtils.close(null, prep, null);
                    break;
                }

            }
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, prep, rs);
        }
        return null;

    }

    /**
     * Saves one part of the personal preferences or all of them. Type 0 is general, 1 is
     * appearance, 2 is dashboard, and any other value means all three. An UPDATE is tried first,
     * and an INSERT follows when no row was changed. It returns the passed object, or null on an
     * SQLException.
     */
    public PrefPersonal writePrefPersonal(long userId, int type, PrefPersonal prefPersonal) {
        Connection conn = null;
        PreparedStatement prep = null;
        try {
            conn = getConnection();
            StringBuilder query = new StringBuilder();
            query.append("UPDATE fm_personal_pref ");
            switch (type) {
            case 0:
                query.append("SET PREF_GENERAL_C=? ");
                break;
            case 1:
                query.append("SET PREF_APPEARANCE_C=? ");
                break;
            case 2:
                query.append("SET PREF_DASHBOARD_C=?");
                break;
            default:
                query.append("SET PREF_GENERAL_C=?, PREF_APPEARANCE_C=?, PREF_DASHBOARD_C=? ");
                break;
            }

            // The ids are appended as literal numbers rather than bound, so the placeholders
            // counted further down are only the SET columns, numbered 1 to 3.
            query.append("WHERE user_id_c=").append(userId);
            query.append(" AND CUSTOMER_ID_C=").append(getCustomerID());
            prep = conn.prepareStatement(query.toString());
            // All three XML strings are built whatever the type, because the insert fallback below
            // writes all three columns.
            String xml1 = ObjectXMLConvertor.getInstance().toXML(prefPersonal.getPrefGeneral());
            String xml2 = ObjectXMLConvertor.getInstance().toXML(prefPersonal.getPrefAppearance());

            // The configs are copied to an array, sorted by PortletConfig's natural order
            // (Arrays.sort on objects needs Comparable), then written back into the list
            // getPortletConfigs() returns. This happens before xml3 is built, so the dashboard is
            // serialized in sorted order.
            if (prefPersonal.getPrefDashboard() != null) {
                List<PortletConfig> models = prefPersonal.getPrefDashboard().getPortletConfigs();
                if (models != null && models.size() > 0) {
                    Object objs[] = models.toArray();
                    PortletConfig cfgs[] = new PortletConfig[objs.length];
                    for (int i = 0; i < cfgs.length; i++) {
                        cfgs[i] = (PortletConfig) objs[i];
                    }
                    Arrays.sort(cfgs);
                    prefPersonal.getPrefDashboard().getPortletConfigs().clear();
                    for (PortletConfig cfg : cfgs) {
                        prefPersonal.getPrefDashboard().getPortletConfigs().add(cfg);
                    }
                }

            }

            String xml3 = ObjectXMLConvertor.getInstance().toXML(prefPersonal.getPrefDashboard());
            // The placeholder order here must match the SET clause built by the first switch; for
            // example, type 1 binds xml2 to the single placeholder, and the default binds all
            // three in the order general, appearance, dashboard.
            switch (type) {
            case 0:
                prep.setString(1, xml1);
                break;
            case 1:
                prep.setString(1, xml2);
                break;
            case 2:
                prep.setString(1, xml3);
                break;
            default :
                prep.setString(1, xml1);
                prep.setString(2, xml2);
                prep.setString(3, xml3);
                break;
            }
            // r is the number of rows updated; 0 means this user has no preference row yet.
            int r = prep.executeUpdate();
            // prep is closed here because it is reassigned for the insert, and the finally block
            // only sees the last statement.
            prep.close();
            // The first save for a user writes all three parts even when type named only one.
            // pref_permission_c is not in the column list, so it gets whatever the table supplies.
            if (r == 0) {
                StringBuilder insertSql = new StringBuilder();
                insertSql.append("INSERT INTO fm_personal_pref (CUSTOMER_ID_C, user_id_c, PREF_GENERAL_C, PREF_APPEARANCE_C, PREF_DASHBOARD_C) VALUES(?,?,?,?,?)");
                prep = conn.prepareStatement(insertSql.toString());
                prep.setLong(1, getCustomerID());
                prep.setLong(2, userId);
                prep.setString(3, xml1);
                prep.setString(4, xml2);
                prep.setString(5, xml3);
                prep.executeUpdate();
            }
            return prefPersonal;
        } catch (SQLException e) {
            _logger.error("", e);
            return null;
        } finally {
            DBUtils.close(conn, prep, null);
        }
    }

    /**
     * Builds the customer-wide preferences from one fm_global_pref row per TYPE_C. Type 0 is
     * general, 1 is permission, and 2 is customer settings; other types are skipped. Types with no
     * row stay unset. The result is null only when an SQLException escapes the loop.
     */
    public PrefGlobal getPrefCustomer() {
        Connection conn = null;
        PreparedStatement prep = null;
        ResultSet rs = null;

        try {
            conn = getConnection();
            StringBuilder query = new StringBuilder();
            query.append("SELECT CUSTOMER_ID_C, TYPE_C, VALUE_C FROM fm_global_pref ");
            // The customer id is appended as a literal, so this statement has no parameters to
            // bind.
            query.append("WHERE CUSTOMER_ID_C=").append(getCustomerID());
            prep = conn.prepareStatement(query.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            rs = prep.executeQuery();
            PrefGlobal prefGlobal = new PrefGlobal();

            while (rs.next()) {
                try {
                    int type = rs.getInt("TYPE_C");
                    String xml = rs.getString("VALUE_C");
                    switch (type) {
                    case 0:
                        // For type 0, a null VALUE_C leaves the general part unset instead of
                        // being passed to fromXML.
                        if (xml != null) {
                            PrefGlobal.PrefGeneral general = (PrefGlobal.PrefGeneral) ObjectXMLConvertor.getInstance().fromXML(xml);
                            prefGlobal.setPrefGeneral(general);
                        }
                        break;
                    case 1:
                        PrefGlobal.PrefPermission permission = (PrefGlobal.PrefPermission) ObjectXMLConvertor.getInstance().fromXML(xml);
                        prefGlobal.setPrefPermission(permission);
                        break;
                    case 2:
                        PrefCustomerSettings settings = (PrefCustomerSettings) ObjectXMLConvertor.getInstance().fromXML(xml);
                        prefGlobal.setPrefCustomerSettings(settings);
                        break;
                    default:
                        break;
                    }
                } catch (Exception e) {
                    _logger.error("", e);
                    // The delete runs on its own statement so that prep and rs, which the loop is
                    // still reading, stay open.
                    PreparedStatement delete = conn.prepareStatement("delete from fm_global_pref where customer_id_c=? and type_c=?");
                    delete.setLong(1, getCustomerID());
                    // TYPE_C is read again from the current row to use as the key of the delete.
                    delete.setInt(2, rs.getInt("TYPE_C"));
                    delete.executeUpdate();
                    DBUtils.close(null, delete, null);
                }
            }
            return prefGlobal;
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, prep, rs);
        }

        return null;

    }

    /**
     * Replaces one customer-wide preference type by deleting its row and then inserting the new
     * XML. If type is not 0, 1 or 2, or if toXML gives null, the old row is deleted and nothing is
     * inserted.
     */
    public PrefGlobal writePrefCustomer(int type, PrefGlobal prefGlobal) {
        Connection conn = null;
        PreparedStatement prep = null;
        String query = null;
        try {
            conn = getConnection();
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("DELETE FROM fm_global_pref ");
            queryBuilder.append("WHERE CUSTOMER_ID_C=? AND TYPE_C=?");
            query = queryBuilder.toString();
            prep = conn.prepareStatement(query);
            prep.setLong(1, getCustomerID());
            prep.setInt(2, type);
            prep.executeUpdate();
            // The delete statement is closed before prep is reassigned, because the finally block
            // only closes the last statement.
            prep.close();
            String xml = null;

            switch (type) {
            case 0:
                xml = ObjectXMLConvertor.getInstance().toXML(prefGlobal.getPrefGeneral());
                break;
            case 1:
                xml = ObjectXMLConvertor.getInstance().toXML(prefGlobal.getPrefPermission());
                break;
            case 2:
                xml = ObjectXMLConvertor.getInstance().toXML(prefGlobal.getPrefCustomerSettings());
                break;
            }

            if (xml != null) {
                StringBuilder insertSql = new StringBuilder();
                insertSql.append("INSERT INTO fm_global_pref (CUSTOMER_ID_C, TYPE_C, VALUE_C) VALUES(?,?,?)");
                prep = conn.prepareStatement(insertSql.toString());
                prep.setLong(1, getCustomerID());
                prep.setInt(2, type);
                prep.setString(3, xml);
                prep.executeUpdate();
                // TicketWorker is notified with this customer's id only after a new row has been
                // inserted, not after a delete-only call.
                TicketWorker.getInstance().update(getCustomerID());
            }

            return prefGlobal;
        } catch (SQLException e) {
            _logger.error("", e);
            return null;
        } finally {
            DBUtils.close(conn, prep, null);
        }
    }

    /**
     * Reads only the permission column of a user's personal preferences. It returns null for a
     * null user, for a missing row, for a blank column, on an SQLException, or when decoding
     * fails.
     */
    public PrefPermission getPrefPermission(User user) {
        if (user == null) {
            return null;
        }
        Connection conn = null;
        PreparedStatement prep = null;
        ResultSet rs = null;
        StringBuilder query = null;
        try {
            conn = getConnection();
            query = new StringBuilder();
            query.append("select pref_permission_c from fm_personal_pref where customer_id_c=? and user_id_c=?");
            prep = conn.prepareStatement(query.toString());
            prep.setLong(1, getCustomerID());
            prep.setLong(2, user.getId());
            rs = prep.executeQuery();
            if (rs.next()) {
                String xml = rs.getString("pref_permission_c");
                // A value holding only whitespace counts as empty and gives null without a decode
                // attempt.
                if (xml != null && xml.trim().length() > 0) {
                    try {
                        return (PrefPermission) ObjectXMLConvertor.getInstance().fromXML(xml);
                    } catch (Exception e) {
                        // On a decode failure only this column is set to null, and the rest of the
                        // row is kept. Later reads then see a null column and return null without
                        // failing again.
                        _logger.error("Couldn't decode XML to PrefTechnician.PrefPermission object.");
                        // The builder is emptied and reused for the repair statement.
                        query.setLength(0);
                        query.append("update fm_personal_pref set pref_permission_c=null where customer_id_c=? and user_id_c=?");
                        DBUtils.close(null, prep, rs);
                        prep = conn.prepareStatement(query.toString());
                        prep.setLong(1, getCustomerID());
                        prep.setLong(2, user.getId());
                        prep.executeUpdate();
                    }

                }
            }

        } catch (SQLException e) {
            _logger.error("sql error", e);
        } finally {
            DBUtils.close(conn, prep, rs);
        }
        return null;
    }

    /**
     * Upserts only the permission column. It first looks for the user's row, then updates that
     * column or inserts a row with just the ids and the permission XML. It returns true unless an
     * SQLException occurs.
     */
    public boolean writePrefPermission(User user, PrefPermission prefPermission) {
        Connection conn = null;
        PreparedStatement prep = null;
        ResultSet rs = null;
        StringBuilder query = null;
        try {
            conn = getConnection();
            query = new StringBuilder();
            query.append("select  * from fm_personal_pref where customer_id_c=? and user_id_c=?");
            prep = conn.prepareStatement(query.toString());
            prep.setLong(1, getCustomerID());
            prep.setLong(2, user.getId());
            rs = prep.executeQuery();
            if (rs.next()) {
                query.setLength(0);
                query.append("update fm_personal_pref set pref_permission_c=? where customer_id_c=? and user_id_c=?");
                prep = conn.prepareStatement(query.toString());
                prep.setString(1, ObjectXMLConvertor.getInstance().toXML(prefPermission));
                prep.setLong(2, getCustomerID());
                prep.setLong(3, user.getId());
                prep.executeUpdate();
            } else {
                query.setLength(0);
                // A row created here has no general, appearance or dashboard XML, so
                // getPrefPersonal will leave those parts unset for the user.
                query.append("insert into fm_personal_pref (customer_id_c, user_id_c, pref_permission_c) values(?,?,?)");
                prep = conn.prepareStatement(query.toString());
                prep.setLong(1, getCustomerID());
                prep.setLong(2, user.getId());
                prep.setString(3, ObjectXMLConvertor.getInstance().toXML(prefPermission));
                prep.executeUpdate();

            }
            return true;
        } catch (SQLException e) {
            _logger.error("sql error", e);
            return false;
        } finally {
            DBUtils.close(conn, prep, rs);
        }

    }

    /**
     * Upserts the single account row of this customer, choosing update or insert by whether a row
     * already exists. It returns the passed owner, or null on an SQLException.
     */
    public AccountOwner saveAccountOwner(AccountOwner accountOwner) {
        Connection conn = null;
        PreparedStatement prep = null;
        ResultSet rs = null;
        StringBuilder query = null;
        try {
            conn = getConnection();
            query = new StringBuilder();
            query.append("select * from fm_customer_account where customer_id_c=?");
            prep = conn.prepareStatement(query.toString());
            prep.setLong(1, getCustomerID());
            rs = prep.executeQuery();
            if (rs.next()) {
                query.setLength(0);
                query.append("update fm_customer_account set email_c=?, phone_c=?, country_c=?, vat_c=?, address_c=?, company_name_c=?, company_url_c=?, service_start_c=?, service_end_c=? where customer_id_c=?");
                prep = conn.prepareStatement(query.toString());
                prep.setString(1, accountOwner.getEmail());
                prep.setString(2, accountOwner.getPhone());
                prep.setString(3, accountOwner.getCountry());
                prep.setString(4, accountOwner.getVat());
                prep.setString(5, accountOwner.getAddress());
                prep.setString(6, accountOwner.getCompanyName());
                prep.setString(7, accountOwner.getCompanyUrl());
                Date d1 = accountOwner.getServiceFrom();
                // Null dates are stored as SQL NULL; other dates are converted to Timestamp, which
                // keeps the time of day.
                prep.setTimestamp(8, d1 == null ? null : new Timestamp(d1.getTime()));
                Date d2 = accountOwner.getServiceTo();
                prep.setTimestamp(9, d2 == null ? null : new Timestamp(d2.getTime()));
                prep.setLong(10, getCustomerID());
                prep.executeUpdate();
            } else {
                query.setLength(0);
                query.append("insert into fm_customer_account (customer_id_c, email_c, phone_c, country_c, vat_c, address_c, company_name_c, company_url_c, service_start_c, service_end_c)");
                query.append(" values(?,?,?,?,?,?,?,?,?,?)");
                prep = conn.prepareStatement(query.toString());
                prep.setLong(1, getCustomerID());
                prep.setString(2, accountOwner.getEmail());
                prep.setString(3, accountOwner.getPhone());
                prep.setString(4, accountOwner.getCountry());
                prep.setString(5, accountOwner.getVat());
                prep.setString(6, accountOwner.getAddress());
                prep.setString(7, accountOwner.getCompanyName());
                prep.setString(8, accountOwner.getCompanyUrl());
                // On insert the service start is set to the current time, and the owner's
                // getServiceFrom() value is not used. Only an update writes that value.
                prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
                Date d2 = accountOwner.getServiceTo();
                prep.setTimestamp(10, d2 == null ? null : new Timestamp(d2.getTime()));
                prep.executeUpdate();
            }

            return accountOwner;
        } catch (SQLException e) {
            _logger.error("sql error", e);
        } finally {
            DBUtils.close(conn, prep, rs);
        }

        return null;
    }

    /**
     * Returns the customer's account row as an AccountOwner. The service dates are read with
     * getDate. It returns null when no row exists or on an SQLException.
     */
    public AccountOwner getAccountOwner() {
        Connection conn = null;
        PreparedStatement prep = null;
        ResultSet rs = null;
        StringBuilder query = null;
        try {
            conn = getConnection();
            query = new StringBuilder();
            query.append("select email_c, phone_c, country_c, vat_c, address_c, company_name_c, company_url_c, service_start_c, service_end_c from fm_customer_account where customer_id_c=?");
            prep = conn.prepareStatement(query.toString());
            prep.setLong(1, getCustomerID());
            rs = prep.executeQuery();
            // Only the first row is used, because the body returns during the first pass.
            while (rs.next()) {
                AccountOwner owner = new AccountOwner();
                owner.setEmail(rs.getString("email_c"));
                owner.setPhone(rs.getString("phone_c"));
                owner.setCountry(rs.getString("country_c"));
                owner.setAddress(rs.getString("address_c"));
                owner.setVat(rs.getString("vat_c"));
                owner.setCompanyName(rs.getString("company_name_c"));
                owner.setCompanyUrl(rs.getString("company_url_c"));
                owner.setServiceFrom(rs.getDate("service_start_c"));
                owner.setServiceTo(rs.getDate("service_end_c"));
                return owner;
            }
        } catch (SQLException e) {
            _logger.error("sql error", e);
        } finally {
            DBUtils.close(conn, prep, rs);
        }
        return null;
    }

    /**
     * Inserts one billing row for order.getCustomerId(). An SQLException is only logged, so the
     * caller cannot tell whether the row was written.
     */
    public void saveOrder(AccountOrder order) {
        Connection conn = null;
        PreparedStatement prep = null;
        try {
            conn = getConnection();
            prep = conn.prepareStatement("insert into fm_billing(customer_id_c, order_id_c, invoice_url_c, subscription_id_c, subscription_url_c, edition_c, agents_c, date_c) values(?,?,?,?,?,?,?,?)");
            prep.setLong(1, order.getCustomerId());
            prep.setString(2, order.getOrderID());
            prep.setString(3, order.getInvoiceUrl());
            prep.setString(4, order.getSubscriptionID());
            prep.setString(5, order.getSubscriptionURL());
            prep.setString(6, order.getEdition());
            prep.setInt(7, order.getAgents());
            // The order date is stored through java.sql.Date with setDate, unlike the Timestamp
            // used for the account service dates.
            prep.setDate(8, new java.sql.Date(order.getDate().getTime()));
            prep.executeUpdate();
        } catch (SQLException e) {
            _logger.error("sql error", e);
        } finally {
            DBUtils.close(conn, prep, null);
        }
    }

    /**
     * Returns one page of this customer's billing rows, newest date first. Two queries are run: a
     * count over the base query through SQL.count, then the page through getPagingSQL with the
     * config's offset and limit. Both bind the customer id at index 1, so both wrappers have to
     * keep that single placeholder.
     */
    public BasePagingLoadResult<AccountOrder> getAccountOrders(BasePagingLoadConfig pc) {
        Connection conn = null;
        PreparedStatement prep = null;
        ResultSet rs = null;
        StringBuilder query = null;
        try {
            conn = getConnection();
            query = new StringBuilder();
            query.append("select * from fm_billing where customer_id_c=? order by date_c desc");

            prep = conn.prepareStatement(SQL.getInstance().count(query.toString()));
            prep.setLong(1, getCustomerID());
            // The total comes from the base-class getRecordCount. It is returned together with the
            // requested offset, so the client can page through all rows, for example offset 20
            // with a total of 35.
            int count = getRecordCount(prep);

            prep = conn.prepareStatement(SQL.getInstance().getPagingSQL(query.toString(), pc.getOffset(), pc.getLimit()));
            prep.setLong(1, getCustomerID());
            rs = prep.executeQuery();
            List<AccountOrder> list = new ArrayList<AccountOrder>();
            while (rs.next()) {
                AccountOrder aOrder = new AccountOrder();
                aOrder.setOrderID(rs.getString("order_id_c"));
                aOrder.setInvoiceUrl(rs.getString("invoice_url_c"));
                aOrder.setSubscriptionID(rs.getString("subscription_id_c"));
                aOrder.setSubscriptionUrl(rs.getString("subscription_url_c"));
                aOrder.setEdition(rs.getString("edition_c"));
                aOrder.setAgents(rs.getInt("agents_c"));
                aOrder.setDate(rs.getDate("date_c"));
                // The customer id is set from this DAO instead of being read from the row.
                aOrder.setCustomerId(getCustomerID());
                list.add(aOrder);
            }
            return new BasePagingLoadResult<AccountOrder>(list, pc.getOffset(), count);
        } catch (SQLException e) {
            _logger.error("sql error", e);
            return null;
        } finally {
            DBUtils.close(conn, prep, rs);
        }
    }

    /**
     * Asks for a page with offset 0 and limit 1 of the newest-first query, which gives the order
     * with the latest date_c. It returns null when the customer has no orders or on an
     * SQLException.
     */
    public AccountOrder getLastAccountOrder() {
        Connection conn = null;
        PreparedStatement prep = null;
        ResultSet rs = null;
        StringBuilder query = null;
        try {
            conn = getConnection();
            query = new StringBuilder();
            query.append("select * from fm_billing where customer_id_c=? order by date_c desc");
            prep = conn.prepareStatement(SQL.getInstance().getPagingSQL(query.toString(), 0, 1));
            prep.setLong(1, getCustomerID());
            rs = prep.executeQuery();
            while (rs.next()) {
                AccountOrder aOrder = new AccountOrder();
                aOrder.setOrderID(rs.getString("order_id_c"));
                aOrder.setInvoiceUrl(rs.getString("invoice_url_c"));
                aOrder.setSubscriptionID(rs.getString("subscription_id_c"));
                aOrder.setSubscriptionUrl(rs.getString("subscription_url_c"));
                aOrder.setEdition(rs.getString("edition_c"));
                aOrder.setAgents(rs.getInt("agents_c"));
                aOrder.setDate(rs.getDate("date_c"));
                aOrder.setCustomerId(getCustomerID());
                return aOrder;
            }

        } catch (SQLException e) {
            _logger.error("sql error", e);
        } finally {
            DBUtils.close(conn, prep, rs);
        }
        return null;
    }

    /**
     * Overwrites the service end date of this customer's account row; if no row exists, nothing
     * changes. d must not be null, because its getTime() is called before any check.
     */
    public void updateServiceEndDate(Date d) {
        Connection conn = null;
        PreparedStatement prep = null;
        try {
            conn = getConnection();
            prep = conn.prepareStatement("update fm_customer_account set service_end_c=? where customer_id_c=?");
            prep.setTimestamp(1, new Timestamp(d.getTime()));
            prep.setLong(2, getCustomerID());
            prep.executeUpdate();
        } catch (SQLException e) {
            _logger.error("sql error", e);
        } finally {
            DBUtils.close(conn, prep, null);
        }
    }

    /**
     * Adds an allow/deny entry after checking that no entry of this customer already has the same
     * value. A duplicate is rejected with a ClientException, which is not caught here and reaches
     * the caller. It returns the item with its new id, or null on an SQLException.
     */
    public WBData addWBItem(WBData item) throws Exception {
        Connection conn = null;
        PreparedStatement prep = null;
        ResultSet rs = null;
        StringBuilder query = null;
        try {
            conn = getConnection();
            query = new StringBuilder();
            query.append("select * from fm_customer_wblist where item_c=? and customer_id_c=?");
            prep = conn.prepareStatement(query.toString());
            prep.setString(1, item.getValue());
            prep.setLong(2, getCustomerID());
            rs = prep.executeQuery();
            if (rs.next()) {
                int type = rs.getInt("type_c");
                // All four branches throw the same Already_exists error, so any existing entry
                // with this value blocks the add, whatever its type.
                if (type == item.getType()) {
                    throw new ClientException(ServerUtils.createErrorMessage("item", item.getValue(), "Already_exists"));
                } else if (type == 1) {
                    throw new ClientException(ServerUtils.createErrorMessage("item", item.getValue(), "Already_exists"));
                } else if (type == 0) {
                    throw new ClientException(ServerUtils.createErrorMessage("item", item.getValue(), "Already_exists"));
                } else {
                    throw new ClientException(ServerUtils.createErrorMessage("item", item.getValue(), "Already_exists"));
                }
            }
            query.setLength(0);
            // The id from the base-class nextID() is set on the caller's item before the insert
            // runs.
            item.setId(nextID());
            query.append("insert into fm_customer_wblist (id_c, customer_id_c, item_c, type_c) values(?,?,?,?)");
            prep = conn.prepareStatement(query.toString());
            prep.setLong(1, item.getId());
            prep.setLong(2, getCustomerID());
            prep.setString(3, item.getValue());
            prep.setInt(4, item.getType());
            prep.executeUpdate();
            return item;
        } catch (SQLException e) {
            _logger.error("sql error", e);
        } finally {
            DBUtils.close(conn, prep, rs);
        }

        return null;
    }

    /**
     * Changes an entry's value. The duplicate check skips the entry's own id, so saving it with an
     * unchanged value passes. Only item_c is updated; the type is left as it is.
     */
    public WBData modifyWBItem(WBData item) throws Exception {
        Connection conn = null;
        PreparedStatement prep = null;
        ResultSet rs = null;
        StringBuilder query = null;
        try {
            conn = getConnection();
            query = new StringBuilder();
            query.append("select * from fm_customer_wblist where customer_id_c=? and item_c=? and id_c<>?");
            prep = conn.prepareStatement(query.toString());
            prep.setLong(1, getCustomerID());
            prep.setString(2, item.getValue());
            prep.setLong(3, item.getId());
            rs = prep.executeQuery();
            if (rs.next()) {
                throw new ClientException(ServerUtils.createErrorMessage("item", item.getValue(), "Already_exists"));
            }
            query.setLength(0);
            query.append("update fm_customer_wblist set item_c=? where id_c=? and customer_id_c=?");
            prep = conn.prepareStatement(query.toString());
            prep.setString(1, item.getValue());
            prep.setLong(2, item.getId());
            prep.setLong(3, getCustomerID());
            prep.executeUpdate();
            return item;
        } catch (SQLException e) {
            _logger.error("sql error", e);
        } finally {
            DBUtils.close(conn, prep, rs);
        }

        return null;
    }

    /**
     * Lists this customer's entries; a type of -1 means all types. The second placeholder is only
     * appended and bound when a filter is used, so the binding indices always match the query. It
     * returns an empty list when no rows exist and null on an SQLException.
     */
    public List<WBData> getWBList(int type) {
        Connection conn = null;
        PreparedStatement prep = null;
        ResultSet rs = null;
        StringBuilder query = null;
        List<WBData> list = new ArrayList<WBData>();
        try {
            conn = getConnection();
            query = new StringBuilder();
            query.append("select id_c, item_c, type_c from fm_customer_wblist where customer_id_c=?");
            if (type != -1) {
                query.append(" and type_c=?");
            }
            prep = conn.prepareStatement(query.toString());
            prep.setLong(1, getCustomerID());
            if (type != -1) {
                prep.setInt(2, type);
            }
            rs = prep.executeQuery();
            while (rs.next()) {
                WBData data = new WBData();
                data.setId(rs.getLong("id_c"));
                data.setType(rs.getInt("type_c"));
                data.setValue(rs.getString("item_c"));
                list.add(data);
            }
            return list;
        } catch (SQLException e) {
            _logger.error("sql error", e);
        } finally {
            DBUtils.close(conn, prep, rs);
        }

        return null;
    }

    /**
     * Returns true even when no row matched, because the update count is not checked.
     */
    public boolean deleteWBItem(WBData data) {
        Connection conn = null;
        PreparedStatement prep = null;
        StringBuilder query = null;
        try {
            conn = getConnection();
            query = new StringBuilder();
            query.append("delete from fm_customer_wblist where id_c=? and customer_id_c=?");
            prep = conn.prepareStatement(query.toString());
            prep.setLong(1, data.getId());
            prep.setLong(2, getCustomerID());
            prep.executeUpdate();
            return true;
        } catch (SQLException e) {
            _logger.error("sql error", e);
            return false;
        } finally {
            DBUtils.close(conn, prep, null);
        }
    }

    /**
     * Decides whether an address passes the customer's list. Each entry is compared, ignoring
     * case, with the whole address, with its domain part D, and with "mail." followed by D.
     * Whether a match allows or blocks the address depends only on the type of the first entry
     * returned. An empty list, or a null one after an SQL error, allows every address.
     */
    public boolean emailAllowed(String email) {
        List<WBData> list = getWBList(-1);
        boolean contains = false;
        if (list != null) {
            for (WBData data : list) {
                if (data.getValue() != null && data.getValue().equalsIgnoreCase(email)) {
                    contains = true;
                    break;
                }
                // An address that does not split into exactly two parts around '@' skips the
                // domain checks for this entry, but later entries are still compared with the
                // whole address.
                String[] tokens = email.split("@");
                if (tokens.length != 2) {
                    continue;
                }

                if (tokens[1].equalsIgnoreCase(data.getValue())) {
                    contains = true;
                    break;
                }

                String alias = "mail." + tokens[1];
                if (alias.equalsIgnoreCase(data.getValue())) {
                    contains = true;
                    break;
                }
            }
        }

        // type 0 is a whitelist, type 1 a blacklist
        return (list == null || list.size() == 0) || (contains && list.get(0).getType() == 0) || (!contains && list.get(0).getType() == 1);
    }

    /**
     * Sets the type of every entry of this customer to 0 for a whitelist or 1 for a blacklist.
     * This keeps the first entry's type, which emailAllowed reads, the same as all the others.
     * With no entries nothing changes, and it still returns true; errors are printed to standard
     * error and give false.
     */
    public boolean changeWBList(boolean whiteList) {
        Connection conn = null;
        PreparedStatement prep = null;
        try {
            conn = getConnection();
            prep = conn.prepareStatement("update fm_customer_wblist set type_c=? where customer_id_c=?");
            prep.setInt(1, whiteList ? 0 : 1);
            prep.setLong(2, getCustomerID());
            prep.executeUpdate();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            DBUtils.close(conn, prep, null);
        }
    }
}
