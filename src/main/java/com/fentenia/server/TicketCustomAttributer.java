/*
 * Stores each custom ticket attribute of a customer as an XML document, written and read back by
 * ObjectXMLConvertor, with the name and active flag in their own columns for lookups. Every read
 * goes through readAttributes, which binds the customer id first and any extra values after it.
 * Removing an attribute only clears its active flag, so its name stays taken.
 * updateCustomAttribute matches by name and brings a removed attribute back.
 */
package com.fentenia.server;

import com.common.client.data.ClientException;
import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.common.server.SQL;
import com.common.server.ServerUtils;
import com.fentenia.data.CustomAttribute;
import com.fentenia.data.SimplePagingConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * The customer's custom ticket attributes (fm_custom_attribute, the attribute as XML), one per name.
 * A removed attribute stays, inactive, for the tickets that used it.
 */
public class TicketCustomAttributer extends Dao4Customer {
    private static Log _logger = LogFactory.getLog(TicketCustomAttributer.class);

    /**
     * The customer id is always placeholder 1; callers append " AND ..." conditions whose values
     * are bound from placeholder 2 on.
     */
    private static final String ATTRIBUTE_SQL = "SELECT attribute_c FROM fm_custom_attribute WHERE customer_id_c=?";

    public TicketCustomAttributer(long customerID) {
        super(customerID);
    }

    /**
     * Each row's XML is turned back into an object. A SQLException is logged, and the attributes
     * read so far are returned.
     */
    private List<CustomAttribute> readAttributes(String sql, Object... values) {
        List<CustomAttribute> attributes = new ArrayList<CustomAttribute>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setLong(1, getCustomerID());
            for (int i = 0; i < values.length; i++) {
                pstmt.setObject(i + 2, values[i]);
            }
            rs = pstmt.executeQuery();
            while (rs.next()) {
                attributes.add((CustomAttribute) ObjectXMLConvertor.getInstance().fromXML(rs.getString(1)));
            }
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, rs);
        }
        return attributes;
    }

    public CustomAttribute getCustomAttribute(long id) {
        List<CustomAttribute> attributes = readAttributes(ATTRIBUTE_SQL + " AND id_c=?", id);
        return attributes.isEmpty() ? null : attributes.get(0);
    }

    /**
     * Finds inactive attributes too, which is why addCustomAttribute refuses the name of a removed
     * attribute.
     */
    public CustomAttribute getCustomAttribute(String name) {
        List<CustomAttribute> attributes = readAttributes(ATTRIBUTE_SQL + " AND name_c=?", name);
        return attributes.isEmpty() ? null : attributes.get(0);
    }

    /** A page of the active attributes by name; returns the number of all of them. */
    public int getCustomAttributes(SimplePagingConfig pagingConfig, List<CustomAttribute> customAttributes) {
        String sql = ATTRIBUTE_SQL + " AND active_c=1";
        // The total comes from reading every active attribute and counting them, and the page is
        // then read separately. For example, 25 active attributes with offset 20 and limit 10 put
        // 5 in the list and return 25.
        int total = readAttributes(sql).size();
        customAttributes.addAll(readAttributes(SQL.getInstance().getPagingSQL(sql + " ORDER BY name_c",
            pagingConfig.getOffset(), pagingConfig.getLimit())));
        return total;
    }

    public List<CustomAttribute> getAllCustomAttributes(boolean includeInactive) {
        return readAttributes(ATTRIBUTE_SQL + (includeInactive ? "" : " AND active_c=1") + " ORDER BY name_c");
    }

    /** Adds the attribute; a name in use (even by a removed one) is refused with "Already_exists". */
    public CustomAttribute addCustomAttribute(CustomAttribute customAttribute) throws Exception {
        if (getCustomAttribute(customAttribute.getName()) != null) {
            throw new ClientException(ServerUtils.createErrorMessage("attribute", customAttribute.getName(), "Already_exists"));
        }
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = getConnection();
            // The new row is active. The id from nextID() goes only into id_c and is not set on
            // the passed object. SQL errors here propagate to the caller instead of being logged.
            pstmt = conn.prepareStatement("INSERT INTO fm_custom_attribute (id_c, customer_id_c, name_c, active_c, attribute_c) VALUES (?,?,?,1,?)");
            pstmt.setLong(1, nextID());
            pstmt.setLong(2, getCustomerID());
            pstmt.setString(3, customAttribute.getName());
            pstmt.setString(4, ObjectXMLConvertor.getInstance().toXML(customAttribute));
            pstmt.executeUpdate();
            return customAttribute;
        } finally {
            DBUtils.close(conn, pstmt, null);
        }
    }

    /** Replaces the attribute of the same name (active again); refused when there is none. */
    public CustomAttribute updateCustomAttribute(CustomAttribute customAttribute) throws Exception {
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = getConnection();
            // The name picks the row, so an attribute cannot be renamed this way; its whole XML is
            // replaced.
            pstmt = conn.prepareStatement("UPDATE fm_custom_attribute SET attribute_c=?, active_c=1 WHERE customer_id_c=? AND name_c=?");
            pstmt.setString(1, ObjectXMLConvertor.getInstance().toXML(customAttribute));
            pstmt.setLong(2, getCustomerID());
            pstmt.setString(3, customAttribute.getName());
            if (pstmt.executeUpdate() == 0) {
                throw new ClientException(ServerUtils.createErrorMessage("attribute", customAttribute.getName(), "does not exist."));
            }
            return customAttribute;
        } finally {
            DBUtils.close(conn, pstmt, null);
        }
    }

    public boolean removeCustomAttribute(CustomAttribute customAttribute) {
        // Only clears active_c; the row and its name stay in the table.
        return TicketWriter.update(this, "UPDATE fm_custom_attribute SET active_c=0 WHERE name_c=? AND customer_id_c=?", customAttribute.getName());
    }
}
