/*
 * Reads and writes rows of fm_canned_reply, with each method taking a connection from
 * getConnection and releasing it through DBUtils.close in finally. Failures are logged and show up
 * only in the return value: null from the list and save methods, false from delete.
 */
package com.fentenia.server;

import com.common.server.DBUtils;
import com.common.server.Dao;
import com.common.server.Dao4Customer;
import com.fentenia.data.CannedReply;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class CannedReplyDao extends Dao4Customer {
	static Log _logger = LogFactory.getLog(CannedReplyDao.class);
	public CannedReplyDao(long customerID) {
		super(customerID);
	}

	/**
	 * Filters by the customerID argument; an empty list means there are no rows, while null means
	 * an SQLException occurred.
	 */
	public ArrayList<CannedReply> getCannedReplies(long customerID){
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		ArrayList<CannedReply> replies = new ArrayList<CannedReply>();
		try {
			conn = getConnection();
			final String sql = "SELECT ID_C, NAME_C, REPLY_C FROM fm_canned_reply WHERE CUSTOMER_ID_C=?";
			ps = conn.prepareStatement(sql);
			ps.setLong(1, customerID);
			rs = ps.executeQuery();
			while(rs.next()){
				CannedReply reply = new CannedReply();
				reply.setID(rs.getLong("ID_C"));
				reply.setName(rs.getString("NAME_C"));
				reply.setReply(rs.getString("REPLY_C"));
				// CUSTOMER_ID_C is not selected, so each reply gets the customer ID from the
				// argument.
				reply.setCustomerID(customerID);
				replies.add(reply);
			}
		} catch (SQLException e) {
			_logger.error("", e);
			replies = null;
		} finally {
			DBUtils.close(conn, ps, rs);
		}		
		return replies;
	}
	
	public CannedReply addCannedReply(CannedReply reply){
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getConnection();
			// An ID of zero or below marks a new reply, which gets a fresh ID and is inserted with
			// its customer ID. Otherwise only the name and reply text are updated by ID, and an
			// update that matches no row still returns the reply.
			if(reply.getID() <= 0l){  // Nonexisting reply			
				reply.setID(Dao.nextID());
				final String sql = "INSERT INTO fm_canned_reply " +
						"(ID_C, NAME_C, REPLY_C, CUSTOMER_ID_C) " + "VALUES(?,?,?,?)";
				ps = conn.prepareStatement(sql);
				ps.setLong(1, reply.getID());
				ps.setString(2, reply.getName());
				ps.setString(3, reply.getReply());
				ps.setLong(4, reply.getCustomerID());		
				ps.executeUpdate();
			} else {
				final String sql = "UPDATE fm_canned_reply " +
								   "SET NAME_C=?, REPLY_C=? " +
								   "WHERE ID_C=?";
				ps = conn.prepareStatement(sql);
				
				ps.setString(1, reply.getName());	
				ps.setString(2, reply.getReply());
				ps.setLong(3, reply.getID());
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			_logger.error("", e);
			// On error this returns null, even though a new reply may already have been given an
			// ID above.
			reply = null;
		} finally {
			DBUtils.close(conn, ps, null);
		}
		return reply;
	}
	
	/**
	 * Physically delete a canned reply
	 * @param reply
	 */
	public boolean deleteCannedReply(CannedReply reply){
		boolean isSuccess = false;
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getConnection();
			final String sql = "DELETE FROM fm_canned_reply WHERE ID_C=?";
			ps = conn.prepareStatement(sql);
			ps.setLong(1, reply.getID());
			// Returns true only when exactly one row was deleted, so an ID with no matching row
			// gives false.
			isSuccess = ps.executeUpdate()==1;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, ps, null);
		}
		return isSuccess;
	}	
}
