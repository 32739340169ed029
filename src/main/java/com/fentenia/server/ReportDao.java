/*
 * Persists per-customer report settings in fm_ticket_report_t, each row holding one
 * ReportSettingBase serialized to XML in SETTING_C by the shared XStream instance. Each method
 * that runs SQL opens its own connection through getConnection and releases it with DBUtils.close
 * in a finally block. Saving inserts a new row with an ID from nextID when the setting's ID is -1,
 * and otherwise rewrites the XML of the existing row. Reads turn the XML back into settings, and
 * listing a customer's settings deletes any row whose XML cannot be read back.
 */
package com.fentenia.server;

import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.fentenia.data.ReportSettingBase;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ReportDao extends Dao4Customer {
    /**
     * One XStream instance is shared by every DAO of this class. The static block limits the types
     * it will deserialize to classes under the com.fentenia and com.common packages, so XML naming
     * any other type fails in fromXML.
     */
    protected static XStream _xstream = new XStream(new DomDriver());
    static { _xstream.allowTypesByWildcard(new String[] {"com.fentenia.**", "com.common.**"}); }

    public ReportDao(long customerId) {
        super(customerId);
    }

    public List<ReportSettingBase> getReportSettings()
                          throws SQLException, IOException, ClassNotFoundException{
        List<ReportSettingBase> reports = new ArrayList<ReportSettingBase>();

        Connection conn = getConnection();

        PreparedStatement ps = null; 
        ResultSet rs = null;

        try {
            ps = conn.prepareStatement("SELECT * FROM fm_ticket_report_t WHERE CUSTOMER_ID_C=?",
                                        ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            ps.setLong(1, getCustomerID());
            rs = ps.executeQuery();
            // A row that fails to read or deserialize is skipped and deleted, and the rest of the
            // list is still built. The delete runs through deleteReportSetting on a separate
            // connection while this result set is still open.
            while (rs.next()){
                String xml = null;
                long reportID = 0;
                try {
                    xml = rs.getString("setting_c");
                    reportID = rs.getLong("id_c");
                    ReportSettingBase setting = (ReportSettingBase)_xstream.fromXML(xml);
                    reports.add(setting);
                } catch(Exception ex){
                    // unreadable settings are removed
                    try {
                        deleteReportSetting(reportID);
                    } catch(Exception exc){
                        _logger.warn("Couldn't delete report: " + reportID);
                    }
                }
            }
        } finally {
            DBUtils.close(conn, ps, rs);
        }

        return reports;
    }

    public ReportSettingBase getReportSetting(long reportID) throws SQLException, IOException, ClassNotFoundException{
        Connection conn = getConnection();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = conn.prepareStatement("SELECT * FROM fm_ticket_report_t WHERE ID_C=?");
            ps.setLong(1, reportID);

            rs = ps.executeQuery();
            // An ID with no row yields null rather than an exception.
            if (!rs.next()){
                return null;
            }
            String xml = rs.getString("setting_c");
            return (ReportSettingBase)_xstream.fromXML(xml);
        } finally {
            DBUtils.close(conn, ps, rs);
        }
    }

    public void saveReportSetting(ReportSettingBase setting)
            throws SQLException, IOException{
        Connection conn = getConnection();
        PreparedStatement ps = null;

        try {
            // An ID of -1 marks a setting not yet stored. The new ID is set on the object before
            // toXML runs, so the stored XML already carries it. An update rewrites only SETTING_C
            // and leaves NAME_C as it was inserted.
            if (setting.getId() == -1L) {
                ps = conn.prepareStatement("INSERT INTO fm_ticket_report_t " +
                        "(ID_C, CUSTOMER_ID_C, NAME_C, SETTING_C) VALUES(?,?,?,?)");
                long id = nextID();
                setting.setId(id);
                ps.setLong(1, id);
                ps.setLong(2, getCustomerID());
                ps.setString(3, setting.getName());
                ps.setString(4, _xstream.toXML(setting));
            } else {
                ps = conn.prepareStatement("UPDATE fm_ticket_report_t SET SETTING_C=? " +
                        "WHERE ID_C=?");
                ps.setString(1, _xstream.toXML(setting));
                ps.setLong(2, setting.getId());
            }
            ps.executeUpdate();
        } finally {
            DBUtils.close(conn, ps, null);
        }
    }

    public void deleteReportSetting(ReportSettingBase setting) throws SQLException{
        deleteReportSetting(setting.getId());
    }

    public void deleteReportSetting(long reportID) throws SQLException{
        Connection conn = getConnection();
        PreparedStatement ps = null;

        try {
            ps = conn.prepareStatement("DELETE FROM fm_ticket_report_t WHERE ID_C=?");

            ps.setLong(1, reportID);
            ps.executeUpdate();
        } finally {
            DBUtils.close(conn, ps, null);
        }
    }
}
