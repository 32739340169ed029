/*
 * Reads and writes attachment metadata rows for tickets (fm_ticket_attach) and for ticket comments
 * (fm_comment_attach), covering only IDs, names, display names, upload dates and parent IDs.
 * Overloads that take a Connection use the caller's connection and close only their own statement
 * and result set. The single-argument readers, the getters by attachment ID and all writers open a
 * connection through getConnection and close it themselves. Most readers log a SQLException and
 * return null or whatever list they built, whereas getTicketCommentAttaches and
 * getAllTicketAttaches let exceptions propagate. The add methods assign missing IDs and upload
 * dates on the passed objects before a batch insert.
 */
package com.fentenia.server;

import com.common.client.data.ClientException;
import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.common.server.ServerUtils;
import com.fentenia.data.Attach;
import com.fentenia.data.CommentAttach;
import com.fentenia.data.TicketAttach;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class TicketAttacher extends Dao4Customer {
    /**
     * A static field of the same name hides the _logger inherited from Dao4Customer, so this class
     * logs under its own class name.
     */
    private static Log _logger = LogFactory.getLog(TicketAttacher.class);

    public TicketAttacher(long customerID){
        super(customerID);
    }

    /**
     * Returns null only when getConnection itself throws, because the two-argument overload
     * catches query failures and returns a list. Callers must therefore check for null as well as
     * for an empty list.
     */
    public List<TicketAttach> getTicketAttaches(long ticketID) {
        Connection conn = null;
        try {
           conn = getConnection();
           return getTicketAttaches(ticketID, conn);
        } catch (SQLException ex) {
            _logger.error("", ex);
        } finally {
            DBUtils.close(conn, null, null);
        }
        return null;
    }
    
    /**
     * Requires a non-null connection and does not close it. A query failure is logged and the rows
     * read before it are still returned, so an error can look like an empty or short list.
     */
    public List<TicketAttach> getTicketAttaches(long ticketID, Connection conn) {
        if (conn == null) {
            throw new ClientException(ServerUtils.createErrorMessage("connection", "", "Null value is not allowed"));
        }
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        List<TicketAttach> attaches = new ArrayList<TicketAttach>();
        
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT ");
            builder.append("ta.id_c, ta.name_c, ta.display_name_c, ta.upload_date_c from fm_ticket_attach ta ");          
            builder.append("WHERE ta.ticket_id_c=? ");
            pstmt = conn.prepareStatement(builder.toString());
            pstmt.setLong(1, ticketID);
            rs = pstmt.executeQuery();
            while (rs.next()){
                TicketAttach attach = new TicketAttach();
                attach.setID(rs.getLong("id_c"));
                attach.setUploadDate(rs.getTimestamp("upload_date_c"));
                attach.setName(rs.getString("name_c"));
                attach.setDisplayName(rs.getString("display_name_c"));
                // The ticket ID comes from the argument, not the row, because the query selects no
                // ticket_id_c column.
                attach.setTicketId(ticketID);
                
                attaches.add(attach);
            }
        } catch (SQLException ex) {
            _logger.error("", ex);
        } finally {
            DBUtils.close(null, pstmt, rs);
        }
        return attaches;        
    }

    /**
     * Comment counterpart of getTicketAttaches(long), returning null only if no connection could
     * be obtained.
     */
    public List<CommentAttach> getCommentAttaches(long commentID) {
        Connection conn = null;
        try {
           conn = getConnection();
           return getCommentAttaches(commentID, conn);
        } catch (SQLException ex) {
            _logger.error("", ex);
        } finally {
            DBUtils.close(conn, null, null);
        }
        return null;
    }
    
    /**
     * Same contract as the ticket overload: the connection is caller-owned, must be non-null and
     * stays open, and a logged failure returns a possibly partial list.
     */
    public List<CommentAttach> getCommentAttaches(long commentID, Connection conn) {
        if (conn == null) {
            throw new ClientException(ServerUtils.createErrorMessage("connection", "", "Null value is not allowed"));
        }
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        List<CommentAttach> attaches = new ArrayList<CommentAttach>();
        
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT ");
            builder.append("ca.id_c, ca.name_c, ca.display_name_c, ca.upload_date_c from fm_comment_attach ca ");          
            builder.append("WHERE ca.comment_id_c=? ");
            pstmt = conn.prepareStatement(builder.toString());
            pstmt.setLong(1, commentID);
            rs = pstmt.executeQuery();
            while (rs.next()){
                CommentAttach attach = new CommentAttach();
                attach.setID(rs.getLong("id_c"));
                attach.setUploadDate(rs.getTimestamp("upload_date_c"));
                attach.setName(rs.getString("name_c"));
                attach.setDisplayName(rs.getString("display_name_c"));
                attach.setCommentId(commentID);
                
                attaches.add(attach);
            }
        } catch (SQLException ex) {
            _logger.error("", ex);
        } finally {
            DBUtils.close(null, pstmt, rs);
        }
        return attaches;        
    }
    
    /**
     * Collects the attachments of every comment whose fm_comment row has this ticket ID, in one
     * query through an IN subquery. Unlike the other readers it does not catch SQLException, so a
     * failure reaches the caller. The comment ID is read from each row because the rows span
     * several comments.
     */
    public List<CommentAttach> getTicketCommentAttaches(long ticketID, Connection conn) throws Exception {
        if (conn == null) {
            throw new ClientException(ServerUtils.createErrorMessage("connection", "", "Null value is not allowed"));
        }
        
        List<CommentAttach> attaches = new ArrayList<CommentAttach>();

        StringBuilder sql = new StringBuilder();
        sql.append("select a.id_c, a.name_c, a.display_name_c, a.upload_date_c, a.comment_id_c ");
        sql.append("from fm_comment_attach a ");
        sql.append("where a.comment_id_c in (select comment_id_c from fm_comment where ticket_id_c=?) ");

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = conn.prepareStatement(sql.toString());
            pstmt.setLong(1, ticketID);

            rs = pstmt.executeQuery();

            while (rs.next()) {
                CommentAttach attach = new CommentAttach();
                attach.setID(rs.getLong("id_c"));
                attach.setName(rs.getString("name_c"));
                attach.setDisplayName(rs.getString("display_name_c"));
                attach.setUploadDate(rs.getTimestamp("upload_date_c"));
                attach.setCommentId(rs.getLong("comment_id_c"));
                attaches.add(attach);
            }
            return attaches;
        } finally {
            DBUtils.close(null, pstmt, rs);
        }
    }
    
    /**
     * Lists the ticket's own attachments first, then those of its comments, all on the caller's
     * connection. A failure in the ticket query is logged and swallowed by getTicketAttaches,
     * while one in the comment query propagates.
     */
    public List<Attach> getAllTicketAttaches(long ticketID, Connection conn) throws Exception {
        if (conn == null) {
            throw new ClientException(ServerUtils.createErrorMessage("connection", "", "Null value is not allowed"));
        }
        
        List<Attach> allAttaches = new ArrayList<Attach>();
        List<TicketAttach> ticketAttaches = getTicketAttaches(ticketID, conn);
        List<CommentAttach> commentAttaches = getTicketCommentAttaches(ticketID, conn);

        if (ticketAttaches != null) {
            allAttaches.addAll(ticketAttaches);
        }
        if (commentAttaches != null) {
            allAttaches.addAll(commentAttaches);
        }
        return allAttaches;
    }
    
    /**
     * Opens and closes its own connection. Returns null both when no row has this ID and when the
     * query fails, so the two cases look the same to the caller.
     */
    public TicketAttach getTicketAttach(long attachID) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement("SELECT name_c, display_name_c, upload_date_c, ticket_id_c FROM fm_ticket_attach WHERE id_c=?");
            pstmt.setLong(1, attachID);
            rs = pstmt.executeQuery();
            if (!rs.next()){
                return null;
            }
            
            TicketAttach attach = new TicketAttach();
            
            attach.setID(attachID);
            attach.setName(rs.getString("name_c"));
            attach.setDisplayName(rs.getString("display_name_c"));
            attach.setUploadDate(rs.getTimestamp("upload_date_c"));
            attach.setTicketId(rs.getLong("ticket_id_c"));
            
            return attach;
        } catch(SQLException ex){
            _logger.error("", ex);
        } finally {
            DBUtils.close(conn, pstmt, rs);
        }
        return null;
    }

    /**
     * Same lookup against fm_comment_attach, with the parent comment ID taken from the row.
     */
    public CommentAttach getCommentAttach(long attachID) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement("SELECT name_c, display_name_c, upload_date_c, comment_id_c FROM fm_comment_attach WHERE id_c=?");
            pstmt.setLong(1, attachID);
            rs = pstmt.executeQuery();
            if (!rs.next()){
                return null;
            }
            
            CommentAttach attach = new CommentAttach();
            
            attach.setID(attachID);
            attach.setName(rs.getString("name_c"));
            attach.setDisplayName(rs.getString("display_name_c"));
            attach.setUploadDate(rs.getTimestamp("upload_date_c"));
            attach.setCommentId(rs.getLong("comment_id_c"));
            
            return attach;
        } catch(SQLException ex){
            _logger.error("", ex);
        } finally {
            DBUtils.close(conn, pstmt, rs);
        }
        return null;
    }

    /**
     * A null or empty list is a no-op. All rows go in one batch; a failure is logged and thrown as
     * a ClientException.
     */
    public void addTicketAttach(long ticketID, List<Attach> ticketAttachments) {
        if (ticketAttachments == null || ticketAttachments.size() == 0){
            return;
        }
        
        Connection conn = null;
        PreparedStatement pstmt = null;
        
        try {
            conn = getConnection();
            
            pstmt = conn.prepareStatement("INSERT INTO fm_ticket_attach " +
                "(ID_C, NAME_C, DISPLAY_NAME_C, UPLOAD_DATE_C, ticket_id_c) VALUES(?,?,?,?,?)");
            
            for (Attach attach : ticketAttachments){
                // An ID of -1 marks an attachment not yet stored and gets a fresh ID from nextID,
                // while any other ID is inserted as given. The ID is written into the caller's
                // object, so after the call it matches the stored row.
                if (attach.getID() == -1L){
                    attach.setID(nextID());
                }
                // Every attachment's upload date is overwritten with the current time, whatever it
                // held before, and this also changes the caller's objects.
                attach.setUploadDate(Calendar.getInstance().getTime());
                
                pstmt.setLong(1, attach.getID());
                pstmt.setString(2, attach.getName());
                pstmt.setString(3, attach.getDisplayName());
                pstmt.setTimestamp(4, new Timestamp(attach.getUploadDate().getTime()));
                pstmt.setLong(5, ticketID);
                
                pstmt.addBatch();
            }
            
            // Rows are queued by addBatch and sent together here. The statement is prepared once
            // and its parameters are reset for each attachment.
            pstmt.executeBatch();
            
        } catch(SQLException ex){
            _logger.error("", ex);
            // The SQLException is logged with its stack trace and replaced by a ClientException
            // naming the ticket, so the caller sees only that message.
            throw new ClientException(ServerUtils.createErrorMessage("attachments of ticket", String.valueOf(ticketID), "were not saved"));
        } finally {
            DBUtils.close(conn, pstmt, null);
        }
    }
    
    /**
     * Mirror of addTicketAttach for fm_comment_attach: a null or empty list does nothing, missing
     * IDs are assigned, every upload date is set to now, and all rows go in one batch. A
     * SQLException is logged and rethrown as a ClientException naming the comment.
     */
    public void addCommentAttach(long commentID, List<Attach> commentAttachments) {
        if (commentAttachments == null || commentAttachments.size() == 0){
            return;
        }
        
        Connection conn = null;
        PreparedStatement pstmt = null;
        
        try {
            conn = getConnection();
            
            pstmt = conn.prepareStatement("INSERT INTO fm_comment_attach " +
                "(ID_C, NAME_C, DISPLAY_NAME_C, UPLOAD_DATE_C, comment_id_c) VALUES(?,?,?,?,?)");
            
            for (Attach attach : commentAttachments){
                if (attach.getID() == -1L){
                    attach.setID(nextID());
                }
                attach.setUploadDate(Calendar.getInstance().getTime());
                
                pstmt.setLong(1, attach.getID());
                pstmt.setString(2, attach.getName());
                pstmt.setString(3, attach.getDisplayName());
                pstmt.setTimestamp(4, new Timestamp(attach.getUploadDate().getTime()));
                pstmt.setLong(5, commentID);
                
                pstmt.addBatch();
            }
            
            pstmt.executeBatch();
            
        } catch(SQLException ex){
            _logger.error("", ex);
            throw new ClientException(ServerUtils.createErrorMessage("attachments of comment", String.valueOf(commentID), "were not saved"));
        } finally {
            DBUtils.close(conn, pstmt, null);
        }
    }
    
    /**
     * Deletes all listed attachments with one statement. Returns true for a null or empty list
     * without touching the database, true after the delete runs, and false if it throws a
     * SQLException, which is logged.
     */
    public boolean removeTicketAttachments(List<Attach> attaches) {
        if (attaches == null || attaches.size() == 0){
            return true;
        }
        
        Connection conn = null;
        PreparedStatement pstmt = null;
        
        try {
            conn = getConnection();
            
            StringBuilder builder = new StringBuilder();
            builder.append("delete from fm_ticket_attach where ");
            int length = attaches.size();
            // The IDs are written into the SQL as numbers joined by OR, so IDs 5 and 9 give
            // "delete from fm_ticket_attach where id_c=5 or id_c=9". The size check above keeps
            // the WHERE clause from being empty.
            for (int i = 0; i < length; i++){
                builder.append("id_c=").append(attaches.get(i).getID());
                if (i < length - 1){
                    builder.append(" or ");
                }
            }
            
            pstmt = conn.prepareStatement(builder.toString());
            // The count of deleted rows is not checked, so IDs with no matching row still give
            // true.
            pstmt.executeUpdate();
        
            return true;
        } catch (SQLException ex) {
            _logger.error("", ex);
            return false;
        } finally {
            DBUtils.close(conn, pstmt, null);
        }
    }
    
    /**
     * Same single OR-joined delete against fm_comment_attach, with the same true and false
     * results; IDs 3 and 4 give the condition "id_c=3 or id_c=4".
     */
    public boolean removeCommentAttachments(List<Attach> attaches) {
        if (attaches == null || attaches.size() == 0){
            return true;
        }
        
        Connection conn = null;
        PreparedStatement pstmt = null;
        
        try {
            conn = getConnection();
            
            StringBuilder builder = new StringBuilder();
            builder.append("delete from fm_comment_attach where ");
            int length = attaches.size();
            for (int i = 0; i < length; i++){
                builder.append("id_c=").append(attaches.get(i).getID());
                if (i < length - 1){
                    builder.append(" or ");
                }
            }
            
            pstmt = conn.prepareStatement(builder.toString());
            pstmt.executeUpdate();
        
            return true;
        } catch (SQLException ex) {
            _logger.error("", ex);
            return false;
        } finally {
            DBUtils.close(conn, pstmt, null);
        }
    }
}
