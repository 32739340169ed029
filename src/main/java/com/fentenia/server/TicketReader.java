/*
 * Reads one customer's tickets through JDBC and turns the rows into Ticket objects. Queries that
 * return tickets start from SUMMARY_SQL, add a WHERE clause and a list of values in placeholder
 * order, and go through readTickets. readTickets maps rows with readSummary, then loads each
 * ticket's assignees with readAssignees. The paged methods go through readPage, which counts the
 * matching rows, appends ORDER BY and optional paging SQL, and returns that count, or -1 after
 * logging a SQL error. The other methods run single statements for ccs, statuses, per-day counts
 * and label totals, each opening a connection and handing it to DBUtils.close in a finally block.
 */
package com.fentenia.server;

import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.common.server.SQL;
import com.fentenia.data.Group;
import com.fentenia.data.PrefTechnician;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketAppointment;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketFilter;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketSubCategory;
import com.fentenia.data.TicketType;
import com.fentenia.data.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Reads tickets of one customer: single tickets, pages of tickets by search condition or filter,
 * linked tickets of a problem, statuses, appointments and counts.
 */
public class TicketReader extends Dao4Customer {
    /**
     * Shared by all instances; every caught SQLException is logged here with an empty message
     * instead of being rethrown.
     */
    private static Log _logger = LogFactory.getLog(TicketReader.class);

    /** The summary columns of a ticket (alias t) with the names of its status, type, category, group and users. */
    static final String SUMMARY_SQL = "SELECT t.ID_C, t.CUSTOMER_ID_C, t.SUBJECT_C, t.STATUS_C, s.name_c AS STATUS_NAME, t.PRIORITY_C, "
        + "t.TYPE_C, tt.name_c AS TYPE_NAME, t.CATEGORY_ID_C, c.CATEGORY_C AS CATEGORY_NAME, t.SUB_CATEGORY_ID_C, "
        + "sc.CATEGORY_C AS SUB_CATEGORY_NAME, t.group_id_c, g.NAME_C AS GROUP_NAME, t.MARK_C, t.CREATE_DATE_C, "
        + "t.LAST_MODIFIED_DATE_C, t.DUE_DATE_C, t.LINKED_PROBLEM_ID_C, t.FROM_C, t.USER_id_C, u.name_c AS USER_NAME, "
        + "u.display_name_c AS USER_DISPLAY_NAME, t.LAST_MODIFIED_BY_C, mu.name_c AS MODIFIER_NAME, t.LAST_COMMENT_BY_C, "
        + "cu.name_c AS COMMENTER_NAME, (SELECT SUM(cm.time_spend_c) FROM fm_comment cm WHERE cm.ticket_id_c=t.ID_C) AS TIME_SPENT "
        + "FROM fm_ticket t LEFT JOIN fm_status s ON s.id_c=t.STATUS_C LEFT JOIN fm_ticket_type tt ON tt.id_c=t.TYPE_C "
        + "LEFT JOIN fm_category c ON c.id_c=t.CATEGORY_ID_C LEFT JOIN fm_sub_category sc ON sc.id_c=t.SUB_CATEGORY_ID_C "
        + "LEFT JOIN fm_group g ON g.ID_C=t.group_id_c "
        + "LEFT JOIN user_t u ON u.id_c=t.USER_id_C AND u.customer_id_c=t.CUSTOMER_ID_C "
        + "LEFT JOIN user_t mu ON mu.id_c=t.LAST_MODIFIED_BY_C AND mu.customer_id_c=t.CUSTOMER_ID_C "
        + "LEFT JOIN user_t cu ON cu.id_c=t.LAST_COMMENT_BY_C AND cu.customer_id_c=t.CUSTOMER_ID_C ";

    /**
     * The customer ID passed here is what getCustomerID returns, and it is bound into every ticket
     * query below.
     */
    public TicketReader(long customerID) {
        super(customerID);
    }

    /**
     * Returns null only when both the ID is not positive and the name is null, as when a LEFT JOIN
     * finds no user and the ID column is NULL (read as 0). An ID with no matching user row still
     * gives a User with a null name.
     */
    private static User newUser(long id, String name, String displayName) {
        if (id <= 0 && name == null) return null;
        User user = new User();
        user.setId(id);
        user.setName(name);
        user.setDisplayName(displayName);
        return user;
    }

    /**
     * Reads the current row of a SUMMARY_SQL query. Status and type objects are always built, even
     * for ID 0, while category, sub-category and group are set only for positive IDs, because
     * getLong gives 0 for NULL. TIME_SPENT is a SUM that is NULL when the ticket has no comments,
     * which getInt reads as 0.
     */
    static Ticket readSummary(ResultSet rs) throws SQLException {
        Ticket ticket = new Ticket();
        ticket.setID(rs.getLong("ID_C"));
        ticket.setCustomerID(rs.getLong("CUSTOMER_ID_C"));
        ticket.setSubject(rs.getString("SUBJECT_C"));
        TicketStatus status = new TicketStatus();
        status.setID(rs.getShort("STATUS_C"));
        status.setName(rs.getString("STATUS_NAME"));
        status.setCustomerID(rs.getLong("CUSTOMER_ID_C"));
        ticket.setStatus(status);
        ticket.setPriority(rs.getShort("PRIORITY_C"));
        TicketType type = new TicketType();
        type.setID(rs.getLong("TYPE_C"));
        type.setName(rs.getString("TYPE_NAME"));
        ticket.setType(type);
        if (rs.getLong("CATEGORY_ID_C") > 0) {
            TicketCategory category = new TicketCategory();
            category.setID(rs.getLong("CATEGORY_ID_C"));
            category.setCategory(rs.getString("CATEGORY_NAME"));
            ticket.setCategory(category);
        }
        if (rs.getLong("SUB_CATEGORY_ID_C") > 0) {
            TicketSubCategory subCategory = new TicketSubCategory();
            subCategory.setID(rs.getLong("SUB_CATEGORY_ID_C"));
            subCategory.setCategory(rs.getString("SUB_CATEGORY_NAME"));
            ticket.setSubCategory(subCategory);
        }
        if (rs.getLong("group_id_c") > 0) {
            Group group = new Group();
            group.setID(rs.getLong("group_id_c"));
            group.setName(rs.getString("GROUP_NAME"));
            group.setCustomerID(ticket.getCustomerID());
            ticket.setGroup(group);
        }
        // MARK_C is read as a short and narrowed to a byte, so only values that fit in a byte
        // survive unchanged.
        ticket.setMarkAs((byte) rs.getShort("MARK_C"));
        ticket.setCreateDate(rs.getTimestamp("CREATE_DATE_C"));
        ticket.setLastModifiedDate(rs.getTimestamp("LAST_MODIFIED_DATE_C"));
        ticket.setDueDate(rs.getTimestamp("DUE_DATE_C"));
        ticket.setLinkedProblemID(rs.getLong("LINKED_PROBLEM_ID_C"));
        ticket.setFrom(rs.getString("FROM_C"));
        ticket.setCreator(newUser(rs.getLong("USER_id_C"), rs.getString("USER_NAME"), rs.getString("USER_DISPLAY_NAME")));
        ticket.setLastModifiedBy(newUser(rs.getLong("LAST_MODIFIED_BY_C"), rs.getString("MODIFIER_NAME"), null));
        ticket.setLastCommentBy(newUser(rs.getLong("LAST_COMMENT_BY_C"), rs.getString("COMMENTER_NAME"), null));
        ticket.setTimeSpent(rs.getInt("TIME_SPENT"));
        return ticket;
    }

    /** Fills the assignees of each ticket from fm_ticket_assignee. */
    private void readAssignees(Connection conn, List<Ticket> tickets) throws SQLException {
        // One statement is prepared once and rebound for every ticket. The inner join on the
        // ticket's customer leaves out assignee rows whose user is not in that customer's user
        // table.
        PreparedStatement pstmt = conn.prepareStatement("SELECT u.id_c, u.name_c, u.display_name_c FROM fm_ticket_assignee a "
            + "INNER JOIN user_t u ON u.id_c=a.user_id_c AND u.customer_id_c=? WHERE a.ticket_id_c=?");
        try {
            for (Ticket ticket : tickets) {
                pstmt.setLong(1, ticket.getCustomerID());
                pstmt.setLong(2, ticket.getID());
                ResultSet rs = pstmt.executeQuery();
                while (rs.next()) {
                    ticket.addAssignTech(newUser(rs.getLong(1), rs.getString(2), rs.getString(3)));
                }
                rs.close();
            }
        } finally {
            pstmt.close();
        }
    }

    /** Runs the summary query (values bound in order) and adds the tickets with their assignees. */
    private void readTickets(Connection conn, String sql, List<Object> params, List<Ticket> tickets) throws SQLException {
        // Rows are collected in a local list and added to the caller's list only after assignees
        // are loaded. If either query throws, the caller's list gets nothing from this call.
        PreparedStatement pstmt = conn.prepareStatement(sql);
        List<Ticket> read = new ArrayList<Ticket>();
        try {
            // The values are bound as positions 1..n in list order, so params must follow the
            // order of the '?' marks in sql.
            for (int i = 0; i < params.size(); i++) {
                pstmt.setObject(i + 1, params.get(i));
            }
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                read.add(readSummary(rs));
            }
            rs.close();
        } finally {
            pstmt.close();
        }
        // Runs after the summary statement is closed, on the same connection.
        readAssignees(conn, read);
        tickets.addAll(read);
    }

    private int count(Connection conn, String sql, List<Object> params) throws SQLException {
        // Binds the same values in the same order as the page query, so the SQL passed in must
        // keep all its placeholders after wrapping by count.
        PreparedStatement pstmt = conn.prepareStatement(SQL.getInstance().count(sql));
        try {
            for (int i = 0; i < params.size(); i++) {
                pstmt.setObject(i + 1, params.get(i));
            }
            return getRecordCount(pstmt);
        } finally {
            pstmt.close();
        }
    }

    /**
     * Maps the paging parameter sortField to a column, falling back to the create date for null or
     * unknown names. Any sortDir other than ASC (any case) gives DESC. For example, sortField
     * "subject" with sortDir "asc" gives " ORDER BY t.SUBJECT_C ASC, t.ID_C ASC". The ID
     * tie-breaker gives rows with equal sort values a fixed order from page to page.
     */
    private static String orderBy(SimplePagingConfig pagingConfig) {
        String field = pagingConfig == null ? null : pagingConfig.getParameter("sortField");
        String column = "t.CREATE_DATE_C";
        if ("id".equals(field)) column = "t.ID_C";
        else if ("subject".equals(field)) column = "t.SUBJECT_C";
        else if ("status".equals(field)) column = "t.STATUS_C";
        String dir = pagingConfig != null && "ASC".equalsIgnoreCase(pagingConfig.getParameter("sortDir")) ? " ASC" : " DESC";
        return " ORDER BY " + column + dir + ", t.ID_C" + dir;
    }

    /** One page of the query (all rows without paging config) and the number of all its rows. */
    private int readPage(String sql, List<Object> params, SimplePagingConfig pagingConfig, List<Ticket> tickets) {
        Connection conn = null;
        try {
            conn = getConnection();
            // The count runs on the SQL before ORDER BY and paging are added, so the total covers
            // all matching rows, not just this page.
            int total = count(conn, sql, params);
            String ordered = sql + orderBy(pagingConfig);
            // A null config or a limit of 0 or less reads every matching row, still sorted by
            // create date.
            if (pagingConfig != null && pagingConfig.getLimit() > 0) {
                ordered = SQL.getInstance().getPagingSQL(ordered, pagingConfig.getOffset(), pagingConfig.getLimit());
            }
            readTickets(conn, ordered, params, tickets);
            return total;
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, null, null);
        }
        // Reached only after a logged SQLException; callers get -1 as the total.
        return -1;
    }

    /** The search condition's SQL (TicketSearcher) with the customer bound after its own values. */
    private String searchSql(TicketSearchCondition condition, List<Object> params, String extraWhere) {
        // adjustSearchSql can extend both the FROM/JOIN part and the WHERE part, so each is kept
        // in its own builder and the two are joined at the end.
        StringBuilder join = new StringBuilder(SUMMARY_SQL);
        StringBuilder where = new StringBuilder(" WHERE 1=1 ");
        Map<Integer, Object> searchParams = DaoManager.getInstance().getTicketDao(getCustomerID()).getTicketSearcher()
            .adjustSearchSql(condition, join, where, null);
        // The returned map is read by keys 1..size in order, so its keys are expected to be the
        // contiguous placeholder positions the searcher wrote.
        for (int i = 1; i <= searchParams.size(); i++) {
            params.add(searchParams.get(i));
        }
        where.append(" AND t.CUSTOMER_ID_C=? ").append(extraWhere);
        params.add(getCustomerID());
        return join.toString() + where.toString();
    }

    public int searchTickets(SimplePagingConfig pagingConfig, List<Ticket> tickets, TicketSearchCondition condition) {
        List<Object> params = new ArrayList<Object>();
        return readPage(searchSql(condition, params, ""), params, pagingConfig, tickets);
    }

    /**
     * Tickets (mark 0) with one of the filter's statuses (all without a filter); the paging
     * parameter "user" keeps those of that requester.
     */
    public int filterTickets(SimplePagingConfig pagingConfig, List<Ticket> tickets, TicketFilter filter) {
        List<Object> params = new ArrayList<Object>();
        // Binds the customer as the first value, before any status or user values, matching the
        // order of the placeholders.
        StringBuilder sql = new StringBuilder(SUMMARY_SQL).append(" WHERE t.CUSTOMER_ID_C=? AND t.MARK_C=0");
        params.add(getCustomerID());
        // One placeholder is added per status. For example, statuses {1, 2} give " AND t.STATUS_C
        // IN (?,?)" with values [customer, 1, 2]. A null or empty array adds no status condition.
        if (filter != null && filter.getStatuses() != null && filter.getStatuses().length > 0) {
            sql.append(" AND t.STATUS_C IN (");
            for (int i = 0; i < filter.getStatuses().length; i++) {
                sql.append(i == 0 ? "?" : ",?");
                params.add(filter.getStatuses()[i]);
            }
            sql.append(")");
        }
        String user = pagingConfig == null ? null : pagingConfig.getParameter("user");
        if (user != null) {
            // u is the creator join in SUMMARY_SQL, so this matches the login name of the ticket's
            // creator.
            sql.append(" AND u.name_c=?");
            params.add(user);
        }
        return readPage(sql.toString(), params, pagingConfig, tickets);
    }

    /** Tickets of the condition whose type is one with a date (fm_ticket_type.with_date_c) and that have a due date. */
    public int getAppointmentTickets(SimplePagingConfig pagingConfig, List<Ticket> tickets, TicketSearchCondition condition) {
        List<Object> params = new ArrayList<Object>();
        String sql = searchSql(condition, params, " AND tt.with_date_c=1 AND t.DUE_DATE_C IS NOT NULL");
        return readPage(sql, params, pagingConfig, tickets);
    }

    /**
     * Ticket counts (mark 0) per day of their create or due date (by type) in [startTime, endTime];
     * an end user counts only his own tickets.
     */
    public Map<Date, Integer> getTicketAppointments(long startTime, long endTime, TicketAppointment.Type type, User user) {
        Map<Date, Integer> map = new HashMap<Date, Integer>();
        // Any type other than CREATE_DATE, including null, counts by due date.
        String column = type == TicketAppointment.Type.CREATE_DATE ? "t.CREATE_DATE_C" : "t.DUE_DATE_C";
        boolean own = user != null && user.isEndUser();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            // Both range ends are inclusive, and days with no tickets are absent from the map.
            // Keys are the java.sql.Date values read from column D. The fourth value is bound only
            // when the user is an end user, matching the optional clause.
            pstmt = conn.prepareStatement("SELECT CAST(" + column + " AS DATE) AS D, COUNT(t.ID_C) AS CNT FROM fm_ticket t "
                + "WHERE t.CUSTOMER_ID_C=? AND t.MARK_C=0 AND " + column + ">=? AND " + column + "<=?"
                + (own ? " AND t.USER_id_C=?" : "") + " GROUP BY D");
            pstmt.setLong(1, getCustomerID());
            pstmt.setTimestamp(2, new Timestamp(startTime));
            pstmt.setTimestamp(3, new Timestamp(endTime));
            if (own) {
                pstmt.setLong(4, user.getId());
            }
            rs = pstmt.executeQuery();
            while (rs.next()) {
                map.put(rs.getDate("D"), rs.getInt("CNT"));
            }
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, rs);
        }
        // Empty after a SQL error as well as when no tickets fall in the range.
        return map;
    }

    /** The ticket with its description, assignees and attachments; null when it is not this customer's. */
    public Ticket getTicket(long ticketID, User user) {
        // Loading the summary first limits the result to this customer's tickets, since
        // getTicketsSummary filters on the customer ID.
        Ticket ticket = getTicketSummary(ticketID);
        if (ticket == null) return null;
        ticket.setDescription(TicketFile.getDescription(ticket));
        // The attachments are copied into a new ArrayList, so the ticket holds its own list.
        ticket.setAttaches(new ArrayList<com.fentenia.data.Attach>(
            DaoManager.getInstance().getTicketDao(getCustomerID()).getTicketAttacher().getTicketAttaches(ticketID)));
        return ticket;
    }

    /** The ticket's row and assignees, without description and attachments. */
    public Ticket getTicketSummary(long ticketID) {
        List<Ticket> tickets = getTicketsSummary(new long[]{ticketID});
        // With a single ID the list has at most one element.
        return tickets.isEmpty() ? null : tickets.get(0);
    }

    public List<Ticket> getTicketsSummary(long[] ticketIDs) {
        List<Ticket> tickets = new ArrayList<Ticket>();
        // Returns early for a null or empty array, because an empty IN () list would not be valid
        // SQL.
        if (ticketIDs == null || ticketIDs.length == 0) return tickets;
        List<Object> params = new ArrayList<Object>();
        // IDs that belong to another customer or do not exist are simply missing from the result.
        // With no ORDER BY, rows come back in whatever order the database returns them, and a
        // repeated ID yields one row.
        StringBuilder sql = new StringBuilder(SUMMARY_SQL).append(" WHERE t.CUSTOMER_ID_C=? AND t.ID_C IN (");
        params.add(getCustomerID());
        for (int i = 0; i < ticketIDs.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(ticketIDs[i]);
        }
        sql.append(")");
        Connection conn = null;
        try {
            conn = getConnection();
            readTickets(conn, sql.toString(), params, tickets);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, null, null);
        }
        return tickets;
    }

    /** The problem the ticket is linked to, null when it has none. */
    public Ticket getProblem(long ticketID, User operator) {
        // Follows LINKED_PROBLEM_ID_C once. A missing ticket or a link of 0 or less returns null,
        // otherwise the full linked ticket with description and attachments.
        Ticket ticket = getTicketSummary(ticketID);
        if (ticket == null || ticket.getLinkedProblemID() <= 0) return null;
        return getTicket(ticket.getLinkedProblemID(), operator);
    }

    /** A page of the tickets linked to the problem named by the paging parameter "problemID". */
    public int getLinkedTickets(SimplePagingConfig pagingConfig, List<Ticket> tickets) {
        List<Object> params = new ArrayList<Object>();
        params.add(getCustomerID());
        // pagingConfig must be non-null and must carry a numeric problemID. Long.parseLong throws
        // NumberFormatException for a null or non-numeric value, which readPage does not catch.
        params.add(Long.parseLong(pagingConfig.getParameter("problemID")));
        return readPage(SUMMARY_SQL + " WHERE t.CUSTOMER_ID_C=? AND t.LINKED_PROBLEM_ID_C=?", params, pagingConfig, tickets);
    }

    /** The tickets linked to the problem; with unclosedOnly those not at status 3. */
    public List<Ticket> getAllLinkedTickets(long problemID, boolean unclosedOnly) {
        List<Ticket> tickets = new ArrayList<Ticket>();
        List<Object> params = new ArrayList<Object>();
        params.add(getCustomerID());
        params.add(problemID);
        Connection conn = null;
        try {
            conn = getConnection();
            // Reads every linked ticket with no paging or ordering. The status filter compares
            // against the literal 3.
            readTickets(conn, SUMMARY_SQL + " WHERE t.CUSTOMER_ID_C=? AND t.LINKED_PROBLEM_ID_C=?"
                + (unclosedOnly ? " AND t.STATUS_C<>3" : ""), params, tickets);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, null, null);
        }
        return tickets;
    }

    public List<String> getTicketCcs(long ticketID) {
        List<String> ccs = new ArrayList<String>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            // The ccs are sorted by address, and the list is empty after a SQL error.
            pstmt = conn.prepareStatement("SELECT email_c FROM fm_ticket_cc WHERE ticket_id_c=? ORDER BY email_c");
            pstmt.setLong(1, ticketID);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                ccs.add(rs.getString(1));
            }
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, rs);
        }
        return ccs;
    }

    /** The statuses in use: the defaults (customer 0) and the customer's own, not deleted. */
    public List<TicketStatus> getTicketStatuses(User user) {
        List<TicketStatus> statuses = new ArrayList<TicketStatus>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            // Only rows whose default_c is exactly 1 are flagged as default. Rows come back
            // ordered by ID, with shared and customer rows mixed.
            pstmt = conn.prepareStatement("SELECT id_c, customer_id_c, name_c, default_c FROM fm_status "
                + "WHERE customer_id_c IN (0, ?) AND deleted_c=0 ORDER BY id_c");
            pstmt.setLong(1, getCustomerID());
            rs = pstmt.executeQuery();
            while (rs.next()) {
                TicketStatus status = new TicketStatus();
                status.setID(rs.getShort("id_c"));
                status.setCustomerID(rs.getLong("customer_id_c"));
                status.setName(rs.getString("name_c"));
                status.setDefault(rs.getInt("default_c") == 1);
                statuses.add(status);
            }
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, rs);
        }
        return statuses;
    }

    public boolean ticketClosed(long ticketID) {
        Ticket ticket = getTicketSummary(ticketID);
        // True only when the ticket exists for this customer and its status ID is 3.
        return ticket != null && ticket.getStatus().getID() == 3;
    }

    /**
     * Ticket counts (mark 0) for the user: [0] unclosed assigned to the user, [1] unclosed and
     * unassigned, [2] unclosed, [3] created today and [4] due today, "today" in the user's zone given
     * by its offset from UTC in ms.
     */
    public int[] getLabelNumTotal(User user, long timeZoneOffset) {
        int[] totals = new int[5];
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            // The UTC calendar is shifted by the offset, truncated to midnight, then shifted back.
            // For example, with an offset of +7,200,000 ms at 23:30 UTC, the shifted time is 01:30
            // the next day, which truncates to 00:00, so dayStart is 22:00 UTC that same evening.
            Calendar c = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis(System.currentTimeMillis() + timeZoneOffset);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // the user's midnight as a server time
            long dayStart = c.getTimeInMillis() - timeZoneOffset;
            // dayEnd is exclusive, so "today" is the half-open range [dayStart, dayStart +
            // 86,400,000 ms).
            long dayEnd = dayStart + 24L * 3600 * 1000;
            // All five totals come from one pass over the customer's tickets with MARK_C 0. The
            // create-date and due-date counts ignore status. The user's ID feeds only the first
            // count.
            pstmt = conn.prepareStatement("SELECT "
                + "SUM(CASE WHEN t.STATUS_C<>3 AND EXISTS (SELECT 1 FROM fm_ticket_assignee a WHERE a.ticket_id_c=t.ID_C AND a.user_id_c=?) THEN 1 ELSE 0 END), "
                + "SUM(CASE WHEN t.STATUS_C<>3 AND NOT EXISTS (SELECT 1 FROM fm_ticket_assignee a WHERE a.ticket_id_c=t.ID_C) THEN 1 ELSE 0 END), "
                + "SUM(CASE WHEN t.STATUS_C<>3 THEN 1 ELSE 0 END), "
                + "SUM(CASE WHEN t.CREATE_DATE_C>=? AND t.CREATE_DATE_C<? THEN 1 ELSE 0 END), "
                + "SUM(CASE WHEN t.DUE_DATE_C>=? AND t.DUE_DATE_C<? THEN 1 ELSE 0 END) "
                + "FROM fm_ticket t WHERE t.CUSTOMER_ID_C=? AND t.MARK_C=0");
            pstmt.setLong(1, user.getId());
            pstmt.setTimestamp(2, new Timestamp(dayStart));
            pstmt.setTimestamp(3, new Timestamp(dayEnd));
            pstmt.setTimestamp(4, new Timestamp(dayStart));
            pstmt.setTimestamp(5, new Timestamp(dayEnd));
            pstmt.setLong(6, getCustomerID());
            rs = pstmt.executeQuery();
            // SUM over no rows gives NULL, which getInt reads as 0. After a SQL error the array
            // stays all zeros.
            if (rs.next()) {
                for (int i = 0; i < totals.length; i++) {
                    totals[i] = rs.getInt(i + 1);
                }
            }
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, rs);
        }
        return totals;
    }

    /**
     * Narrows a ticket query (alias t) to what the technician's permission lets him see. The
     * permission holds no restriction, so the where clause is left as it is.
     */
    public StringBuilder applyPermissionSQL(StringBuilder where, PrefTechnician.PrefPermission permission, User user) {
        // Returns the same builder object it was given, so callers can keep using either
        // reference.
        return where;
    }
}
