package com.fentenia.server;

import com.common.client.data.SMTPSettings;
import com.common.server.DBUtils;
import com.common.server.Dao;
import com.common.server.Dao4Customer;
import com.fentenia.data.MailBox;
import com.fentenia.data.ReplyEmail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * The mail accounts of one customer: the addresses replies are sent from (fm_email) and its SMTP servers (fm_smtp_t).
 */
public class EmailDao extends Dao4Customer {
	static Log _logger = LogFactory.getLog(EmailDao.class);

	public EmailDao(long customerID) {
		super(customerID);
	}

	/**
	 * The SMTP servers of the customer, the one with the lowest id first; withPassword gives them their readable passwords.
	 */
	public List<SMTPSettings> getSMTPs(boolean withPassword) throws SQLException {
		List<SMTPSettings> smtps = new ArrayList<SMTPSettings>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			ps = conn.prepareStatement("SELECT * FROM fm_smtp_t WHERE CUSTOMER_ID_C=? ORDER BY ID_C");
			ps.setLong(1, getCustomerID());
			rs = ps.executeQuery();
			while (rs.next()) {
				SMTPSettings smtp = new SMTPSettings();
				smtp.setId(rs.getLong("ID_C"));
				smtp.setCustomerID(rs.getLong("CUSTOMER_ID_C"));
				smtp.setHost(rs.getString("server_c"));
				smtp.setPort(rs.getInt("port_c"));
				smtp.setFrom(rs.getString("from_c"));
				smtp.setUsername(rs.getString("username_c"));
				if (withPassword)
					smtp.setPassword(decryptPassword(rs.getString("password_c"), "EmailDao.getSMTPs"));
				smtp.setSecure(rs.getBoolean("secure_c"));
				smtp.setBcc(rs.getString("bcc_c"));
				smtps.add(smtp);
			}
		} finally {
			DBUtils.close(conn, ps, rs);
		}
		return smtps;
	}

	/** The customer's mail boxes (fm_email), the ones the mail engine reads tickets from. */
	public List<MailBox> getMailBoxes() {
		List<MailBox> mailBoxes = new ArrayList<MailBox>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			ps = conn.prepareStatement("SELECT email_c FROM fm_email WHERE customer_id_c=? ORDER BY id_c");
			ps.setLong(1, getCustomerID());
			rs = ps.executeQuery();
			while (rs.next()) {
				MailBox mailBox = new MailBox();
				mailBox.setEmail(rs.getString("email_c"));
				mailBoxes.add(mailBox);
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, ps, rs);
		}
		return mailBoxes;
	}

	/**
	 * Adds a mail box of the customer as an address replies are sent from; the customer's first one is its default.
	 */
	public ReplyEmail addEmail(MailBox mailBox) {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getConnection();
			ps = conn.prepareStatement("SELECT COUNT(*) FROM fm_email WHERE customer_id_c=?");
			ps.setLong(1, getCustomerID());
			boolean first = getRecordCount(ps) == 0;
			ps.close();
			ps = conn.prepareStatement("INSERT INTO fm_email (id_c, customer_id_c, email_c, default_c) VALUES(?,?,?,?)");
			ps.setLong(1, Dao.nextID());
			ps.setLong(2, getCustomerID());
			ps.setString(3, mailBox.getEmail());
			ps.setInt(4, first ? 1 : 0);
			ps.executeUpdate();
			ReplyEmail reply = new ReplyEmail();
			reply.setEmail(mailBox.getEmail());
			reply.setDefault(first);
			return reply;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, ps, null);
		}
		return null;
	}
}
