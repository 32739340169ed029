/*
 * Builds dashboard statistics for one customer by composing SQL text in StringBuilders, running it
 * over JDBC and folding the grouped counts or sums into maps and lists of data objects. The query
 * methods open their own connection, log any SQLException instead of throwing it, and hand
 * connection, statement and result set to DBUtils.close in finally, so a database failure yields
 * an empty, partial or null result. Most queries are scoped by the customer ID given to the
 * constructor. The status breakdown pairs prepareStatusSql and prepareOverDueSql with a private
 * merger that joins the two result sets by key. The period chart lets the ticket searcher add
 * filter clauses and then binds placeholders in an order that depends on the scope. Time-zone
 * shifts use getTzInHour on the raw offsets of the customer's and the user's zones, passed to
 * SQL.getConvertTzField.
 */
package com.fentenia.server;

import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.common.server.SQL;
import com.fentenia.data.ClientByCustomer;
import com.fentenia.data.ClientWithTicket;
import com.fentenia.data.Customer;
import com.fentenia.data.DataSeries;
import com.fentenia.data.Group;
import com.fentenia.data.Organization;
import com.fentenia.data.Period;
import com.fentenia.data.PrefTechnician;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketByCategory;
import com.fentenia.data.TicketByCustomer;
import com.fentenia.data.TicketByGroup;
import com.fentenia.data.TicketByPriority;
import com.fentenia.data.TicketByStatus;
import com.fentenia.data.TicketBySubCustomer;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.data.TimeSpentReportSetting;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

import javax.naming.NamingException;

import org.apache.commons.lang.time.DateUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * One instance serves one customer ID; each query method builds its SQL from scratch, so calls can
 * be made in any order.
 */
public class DashboardDao  extends Dao4Customer {



	/**
	 * Shared by all catch blocks, which log the exception with an empty message and then fall
	 * through to the method's default return value.
	 */
	static Log _logger = LogFactory.getLog(DashboardDao.class);

	/**
	 * The id goes to the Dao4Customer constructor; later code reads the scoping customer back
	 * through getCustomerID().
	 */
	public DashboardDao(long cid) {
		super(cid);

	}

	/**
	 * Counts tickets per group by going group → member users → tickets those users own, so a
	 * ticket owned by a user in two groups counts in both. Because both joins are LEFT JOINs, a
	 * group with no members or no tickets still yields a row, with CNT 0 since COUNT ignores the
	 * NULL ticket IDs.
	 */
	public ArrayList<TicketByGroup> getTicketByGroup(long from, long to)
	{
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		ArrayList<TicketByGroup> tg = new ArrayList<TicketByGroup>();
		try{
			conn  = getConnection();
			StringBuilder builder = new StringBuilder();
			builder.append("SELECT COUNT(t.ID_C) AS CNT, g.ID_C AS GID, g.NAME_C FROM fm_group g ");
			builder.append("LEFT JOIN fm_user_group ug ON ug.GROUP_ID_C=g.ID_C ");
			builder.append("LEFT JOIN fm_ticket t ON t.USER_id_C=ug.USER_id_C ");

			// The date test is appended to the ON clause of the ticket join, before WHERE, so it
			// narrows which tickets join rather than which groups appear. It is used only when
			// both bounds are positive and from < to; for example from=1000, to=500 adds no filter
			// and every ticket counts. Both bounds are exclusive.
			boolean filter = false;
			if(from>0 && to>0 && from<to){
				builder.append(" AND t.CREATE_DATE_C>? AND t.CREATE_DATE_C<? ");
				filter = true;
			}

			builder.append("WHERE g.CUSTOMER_ID_C=").append(this.getCustomerID());
			builder.append(" GROUP BY g.NAME_C, g.ID_C");
			ps = conn.prepareStatement(builder.toString());

			// Binds only when the two placeholders were written; otherwise the statement has no
			// parameters and binding index 1 would fail.
			if(filter){
				ps.setTimestamp(1, new Timestamp(from));
				ps.setTimestamp(2, new Timestamp(to));
			}

			rs = ps.executeQuery();
			while(rs.next()){
				TicketByGroup ticketByGroup = new TicketByGroup();
				ticketByGroup.setNumber(rs.getInt("CNT"));
				long gid = rs.getLong("GID");
				// A row whose group ID is not positive keeps the TicketByGroup's group unset and
				// only carries the count.
				if(gid>0){
					Group group = new Group();
					group.setID(gid);
					group.setName(rs.getString("NAME_C"));
					ticketByGroup.setGroup(group);
				}
				tg.add(ticketByGroup);
			}
		}catch(SQLException e){
			_logger.error("",e);
		}finally{
			DBUtils.close(conn, ps, rs);
		}
		return tg;
	}

	/**
	 * Runs two queries on one connection: first the per-category counts for this customer's
	 * categories, then one count of this customer's tickets whose CATEGORY_ID_C is zero or
	 * negative. Only rows with MARK_C 0 are counted in both.
	 */
	public List<TicketByCategory> getTicketByCategory()
	{
		List<TicketByCategory> ticketCategoryList = new ArrayList<TicketByCategory>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			conn  = getConnection();
			StringBuilder builder = new StringBuilder();
			builder.append("SELECT COUNT(t.ID_C) AS CNT, c.id_c, c.CATEGORY_C FROM fm_category c ");
			builder.append("LEFT JOIN fm_ticket t ON c.ID_C=t.CATEGORY_ID_C ");
			builder.append("WHERE c.CUSTOMER_ID_C=").append(this.getCustomerID());
			builder.append(" AND t.MARK_C=").append(0);
			builder.append(" GROUP BY c.id_c, c.CATEGORY_C");
			ps = conn.prepareStatement(builder.toString());
			rs = ps.executeQuery();
			while(rs.next()){
				int num = rs.getInt("CNT");
				TicketByCategory ticketByCategory = new TicketByCategory();
				ticketByCategory.setNumber(num);
				ticketByCategory.setCategoryId(rs.getLong("id_c"));
				ticketByCategory.setCategory(rs.getString("CATEGORY_C"));
				ticketCategoryList.add(ticketByCategory);
			}
			// The first statement is closed here because ps is reassigned next and the finally
			// block only receives the last statement.
			ps.close();
			StringBuilder sb0 = new StringBuilder();
			sb0.append("SELECT COUNT(t.ID_C) AS CNT FROM fm_ticket t WHERE t.CUSTOMER_ID_C=")
			.append(this.getCustomerID());
			sb0.append(" AND t.CATEGORY_ID_C<=0").append(" AND t.MARK_C=").append(0);
			ps = conn.prepareStatement(sb0.toString());
			rs = ps.executeQuery();
			// COUNT yields at most one row here; the extra entry is added only when the count is
			// positive. For example 5 tickets with CATEGORY_ID_C 0 give a final entry with ID -1,
			// name "UnCategorized" and number 5.
			while(rs.next()){
				int num = rs.getInt("CNT");
				if(num>0){
					TicketByCategory ticketByCategory = new TicketByCategory();
					ticketByCategory.setNumber(num);
					ticketByCategory.setCategory("UnCategorized");
					ticketByCategory.setCategoryId(-1);
					ticketCategoryList.add(ticketByCategory);
				}

			}

		}catch(SQLException e){
			_logger.error("",e);
		}finally{
			DBUtils.close(conn, ps, rs);
		}
		return ticketCategoryList;
	}

	/**
	 * Uses the cid argument, not the DAO's own customer ID, to pick users and tickets. The join
	 * also requires the user's and the ticket's customer IDs to match. Only tickets with STATUS_C
	 * 0 are counted, which is the OPEN code in getStatus.
	 */
	public List<ClientWithTicket> getClientWithTicket(long cid)
	{
		List<ClientWithTicket> clientWithTicketList = new ArrayList<ClientWithTicket>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			conn  = getConnection();
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ");
			sb.append("COUNT(t.ID_C) AS CNT, u.id_c, u.NAME_C FROM fm_ticket t ");
			sb.append("INNER JOIN user_t u ON (u.id_c=t.user_id_c AND u.CUSTOMER_ID_C=t.CUSTOMER_ID_C) " +
					"WHERE u.CUSTOMER_ID_C=").append(cid).append(" AND t.STATUS_C=0");
			// Sorting by CNT descending before the paging call with offset 0 and size 10 means the
			// list holds at most the ten users with the most such tickets.
			sb.append(" GROUP BY u.id_c, u.NAME_C ORDER BY CNT DESC");
			String sql = SQL.getInstance().getPagingSQL(sb.toString(), 0, 10);
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();

			while(rs.next()){
				int num = rs.getInt("CNT");
				ClientWithTicket clientWithTicket = new ClientWithTicket();
				clientWithTicket.setNumber(num);
				User user = new User();
				user.setId(rs.getLong("id_c"));
				user.setName(rs.getString("NAME_C"));
				clientWithTicket.setClient(user);
				clientWithTicketList.add(clientWithTicket);
			}

		}catch(SQLException e){
			_logger.error("",e);
		}finally{
			DBUtils.close(conn, ps, rs);
		}
		return clientWithTicketList;
	}

	/**
	 * Counts one user's tickets in this customer with STATUS_C 0 and MARK_C 0; returns 0 when no
	 * row comes back or the query fails.
	 */
	public int getUserOpenTicketNum(long userId)
	{
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		int num = 0;
		try{
			conn  = getConnection();
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT COUNT(t.ID_C) AS CNT FROM fm_ticket t WHERE t.USER_id_C=")
			.append(userId)
			.append(" AND t.CUSTOMER_ID_C=").append(this.getCustomerID())
			.append(" AND t.STATUS_C=0").append(" AND t.MARK_C=").append(0);
			ps = conn.prepareStatement(sb.toString());
			rs = ps.executeQuery();
			if(rs.next()){
				num = rs.getInt("CNT");
			}

		}catch(SQLException e){
			_logger.error("",e);
		}finally{
			DBUtils.close(conn, ps, rs);
		}
		return num;
	}

	/**
	 * Returns ticket counts per calendar day for one chart series, keyed by the day. The scope
	 * picks the SQL shape, the series conditions go through the ticket searcher, and the period
	 * supplies the two date bounds. user must be non-null because its time zone is read before any
	 * null check.
	 */
	public Map<Date, Integer> getTicketPeriodChartData(DataSeries dataSeries,
			Period period, User user) {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		Map<Date, Integer> map = new HashMap<Date, Integer>();
		try{
			conn  = getConnection();
			StringBuilder sb = new StringBuilder();
			StringBuilder whereSb = new StringBuilder();
			// Filled by adjustSearchSql, which may append joins to sb and clauses to whereSb and
			// returns the values for the placeholders it added, keyed by their 1-based index.
			Map<Integer, Object> params = null;
			DataSeries.Scope scope = dataSeries.getScope();
			TicketSearchCondition ticketSearchCondition = new TicketSearchCondition();
			ticketSearchCondition.setConditions(dataSeries.getConditions());
			String fromTZ = null;
			String toTZ = null;
			// Without a user time zone both strings stay null and are still passed to
			// getConvertTzField. With one, fromTZ comes from the user's zone and toTZ from the
			// customer's zone, both from raw offsets, so daylight saving is not reflected.
			if(user.getTimezoneID()!=null){
				TimeZone customerTimeZone = DaoManager.getInstance().getCustomerDao()
				.getCustomerTimeZone(this.getCustomerID());
				toTZ = getTzInHour(customerTimeZone.getRawOffset());
				fromTZ = getTzInHour(TimeZone.getTimeZone(user.getTimezoneID()).getRawOffset());
			}

			switch(scope){
				// Produces a running total. The subquery lists each distinct converted creation
				// day in the period; the cross join then counts, for each such day D, every
				// matching ticket created before D plus one day. For example tickets created 2 on
				// day 1 and 1 on day 3 give day 1 → 2 and day 3 → 3.
				case ALL:

					sb.append("SELECT COUNT(t.ID_C) AS CNT, t1.D AS CD FROM fm_ticket t CROSS JOIN (");
					sb.append("SELECT DISTINCT CAST(").append(SQL.getInstance().getConvertTzField("ticket.CREATE_DATE_C", fromTZ, toTZ)).append(" AS DATE) AS D FROM fm_ticket ticket ");
					sb.append("WHERE ticket.CUSTOMER_ID_C=").append(getCustomerID());
					// These two placeholders sit in sb before anything added to whereSb, which is
					// why this scope shifts the search parameters by two when binding.
					sb.append(" AND ticket.CREATE_DATE_C>=? AND ticket.CREATE_DATE_C<=?");
					sb.append(") t1 ");
					whereSb.append(" WHERE CAST(").append(SQL.getInstance().getConvertTzField("t.CREATE_DATE_C", fromTZ, toTZ)).append(" AS DATE)<CAST(").append("DATE_ADD(t1.D, INTERVAL 1 DAY)").append(" AS DATE) ");
					params = DaoManager.getInstance()
					.getTicketDao(getCustomerID()).getTicketSearcher()
					.adjustSearchSql(ticketSearchCondition, sb, whereSb, user);
					whereSb.append(" AND t.CUSTOMER_ID_C=").append(getCustomerID());
					whereSb.append(" AND t.MARK_C=").append(0);
					whereSb.append(" GROUP BY t1.D ");
					break;
				// Same running total as ALL, but tickets with STATUS_C 3, the CLOSED code in
				// getStatus, are left out both from the list of days and from the counted tickets.
				case UNCLOSED:

					sb.append("SELECT COUNT(t.ID_C) AS CNT, t1.D AS CD FROM fm_ticket t CROSS JOIN (");
					sb.append("SELECT DISTINCT CAST(").append(SQL.getInstance().getConvertTzField("ticket.CREATE_DATE_C", fromTZ, toTZ)).append(" AS DATE) AS D FROM fm_ticket ticket ");
					sb.append("WHERE ticket.CUSTOMER_ID_C=").append(getCustomerID())
					.append(" AND ticket.STATUS_C<>").append(3);
					sb.append(" AND ticket.CREATE_DATE_C>=? AND ticket.CREATE_DATE_C<=?");
					sb.append(") t1 ");
					whereSb.append(" WHERE CAST(").append(SQL.getInstance().getConvertTzField("t.CREATE_DATE_C", fromTZ, toTZ)).append(" AS DATE)<CAST(").append("DATE_ADD(t1.D, INTERVAL 1 DAY)").append(" AS DATE) ");
					params = DaoManager.getInstance()
					.getTicketDao(getCustomerID()).getTicketSearcher()
					.adjustSearchSql(ticketSearchCondition, sb, whereSb, user);
					whereSb.append(" AND t.CUSTOMER_ID_C=").append(getCustomerID());
					whereSb.append(" AND t.STATUS_C<>").append(3);
					whereSb.append(" AND t.MARK_C=").append(0);
					whereSb.append(" GROUP BY t1.D ");
					break;
				// Plain count of tickets created per converted day. The date placeholders are
				// appended after adjustSearchSql runs, so they follow the search placeholders.
				case CREATED:


					sb.append("SELECT COUNT(t.ID_C) AS CNT, CAST(").append(SQL.getInstance().getConvertTzField("t.CREATE_DATE_C", fromTZ, toTZ)).append(" AS DATE) AS CD FROM fm_ticket t");
                    whereSb.append(" WHERE t.CUSTOMER_ID_C=").append(this.getCustomerID());
                    params = DaoManager.getInstance()
                    .getTicketDao(getCustomerID()).getTicketSearcher()
                    .adjustSearchSql(ticketSearchCondition, sb, whereSb, user);
					// The bounds compare the raw creation time, while grouping uses the converted
					// day.
					whereSb.append(" AND t.CREATE_DATE_C>=? AND t.CREATE_DATE_C<=?");
					whereSb.append(" AND t.MARK_C=").append(0);
					whereSb.append(" GROUP BY CD ORDER BY CD DESC");
					break;
				// Counts tickets per day on which a history row for the ASSIGNED_TO property
				// exists; COUNT DISTINCT keeps a ticket assigned twice on one day from counting
				// twice. The bounds are compared with the converted day MD.
				case ASSIGNED:

					sb.append("SELECT COUNT(DISTINCT(t.ID_C)) AS CNT, FMM.MD AS CD FROM fm_ticket t INNER JOIN (");
					sb.append("SELECT h.TICKET_ID_C, cast(").append(SQL.getInstance().getConvertTzField("h.DATE_C", fromTZ, toTZ)).append(" as date) AS MD FROM fm_ticket_history h ");
					sb.append("WHERE h.PROPERTY_C=").append(Ticket.Property.ASSIGNED_TO.getID());
					sb.append(") FMM ON t.ID_C=FMM.TICKET_ID_C ");
					whereSb.append(" WHERE t.CUSTOMER_ID_C=").append(this.getCustomerID());
					params = DaoManager.getInstance()
					.getTicketDao(getCustomerID()).getTicketSearcher()
					.adjustSearchSql(ticketSearchCondition, sb, whereSb, user);
					whereSb.append(" AND FMM.MD>=? AND FMM.MD<=?");
					whereSb.append(" AND t.MARK_C=").append(0);
					whereSb.append(" GROUP BY CD ORDER BY CD DESC");
					break;
				// The four status scopes share one query: the innermost select finds, per ticket,
				// the latest history time at which its STATUS property took the status from
				// getStatus; that row is joined back to get its date, converted and cast to a day.
				// Each ticket therefore counts once, on the day it last entered that status.
				case OPEN:
				case CLOSED:
				case ON_HOLD:
				case RESOLVED:

					sb.append("SELECT COUNT(DISTINCT(t.ID_C)) AS CNT, FMM.MD AS CD FROM fm_ticket t INNER JOIN (");
					sb.append("SELECT h.TICKET_ID_C, CAST(").append(SQL.getInstance().getConvertTzField("h.date_c", fromTZ, toTZ)).append(" as date) as MD from fm_ticket_history h inner join(");
					sb.append("SELECT h.TICKET_ID_C, MAX(h.DATE_C) AS MD FROM fm_ticket_history h ");
					sb.append(" WHERE h.customer_id_c=").append(getCustomerID()).append(" and h.status_c=")
					.append(getStatus(dataSeries.getScope()));
					sb.append(" and h.PROPERTY_C=").append(Ticket.Property.STATUS.getID());
					sb.append(" GROUP BY h.TICKET_ID_C");
					sb.append(") SM on (SM.MD=h.DATE_C AND SM.TICKET_ID_C=h.TICKET_ID_C) ");
					sb.append(" where h.STATUS_C=").append(getStatus(dataSeries.getScope()));
					sb.append(") FMM ON t.ID_C=FMM.TICKET_ID_C ");
					whereSb.append(" WHERE t.CUSTOMER_ID_C=").append(this.getCustomerID());
					params = DaoManager.getInstance()
					.getTicketDao(getCustomerID()).getTicketSearcher()
					.adjustSearchSql(ticketSearchCondition, sb, whereSb, user);
					// This upper bound is exclusive, while the other scopes use an inclusive one.
					whereSb.append(" AND FMM.MD>=? AND FMM.MD<?");
					whereSb.append(" AND t.MARK_C=").append(0);
					whereSb.append(" GROUP BY CD ORDER BY CD DESC");
					break;
				// For each ticket with a due date, the inner query takes its latest history row
				// dated on or before the due day; the ticket counts on its converted due day when
				// that row's status is neither 2 nor 3, the RESOLVED and CLOSED codes in
				// getStatus.
				case OVER_DUE:

					sb.append("SELECT COUNT(DISTINCT t.ID_C) AS CNT, CAST(").append(SQL.getInstance().getConvertTzField("t.DUE_DATE_C", fromTZ, toTZ)).append(" AS DATE) AS CD FROM fm_ticket t INNER JOIN (");
					sb.append("SELECT DISTINCT t.ID_C, t.DUE_DATE_C, MAX(h.DATE_C) AS MD FROM fm_ticket t INNER JOIN fm_ticket_history h ON (t.ID_C=h.TICKET_ID_C) ");
					sb.append("WHERE t.CUSTOMER_ID_C=").append(getCustomerID());
					sb.append(" AND t.DUE_DATE_C IS NOT NULL AND CAST(h.DATE_C AS DATE)<=").append("CAST(t.DUE_DATE_C  AS DATE)");
					sb.append("GROUP BY t.ID_C, t.DUE_DATE_C");
					sb.append(") FM ON t.ID_C=FM.ID_C INNER JOIN fm_ticket_history h ON (h.DATE_C=FM.MD AND h.TICKET_ID_C=t.ID_C) ");
					whereSb.append("WHERE t.CUSTOMER_ID_C=").append(this.getCustomerID());
					params = DaoManager.getInstance()
					.getTicketDao(getCustomerID()).getTicketSearcher()
					.adjustSearchSql(ticketSearchCondition, sb, whereSb, user);
					whereSb.append(" AND h.STATUS_C<>").append(2).append(" AND h.STATUS_C<>").append(3).append(" ");

					whereSb.append(" AND CAST(").append(SQL.getInstance().getConvertTzField("t.DUE_DATE_C", fromTZ, toTZ)).append(" AS DATE)").append(">=? AND CAST(")
					.append(SQL.getInstance().getConvertTzField("t.DUE_DATE_C", fromTZ, toTZ)).append(" AS DATE)<=?");

					whereSb.append(" AND t.MARK_C=").append(0);
					whereSb.append(" GROUP BY CD ORDER BY CD DESC");
					break;
				default:
					break;
			}
			sb.append(whereSb);
			ps = conn.prepareStatement(sb.toString());
			// Search parameters carry their own 1-based indexes. The two date bounds are bound
			// after them, except in ALL and UNCLOSED, whose date bounds come first in the text.
			int dateIdx = (scope == DataSeries.Scope.ALL || scope == DataSeries.Scope.UNCLOSED) ? 0 : params.size();
			Iterator it = params.entrySet().iterator();
			while(it.hasNext()){
				Entry<Integer, Object> en = (Entry<Integer, Object>)it.next();
				ps.setObject(en.getKey().intValue() + (dateIdx == 0 ? 2 : 0), en.getValue());
			}

			// One day is added to the end so the whole final day is covered; an end of midnight on
			// the 10th becomes midnight on the 11th.
			if(period instanceof Period.AbsolutePeriod){
				ps.setTimestamp(dateIdx+1, new Timestamp(((Period.AbsolutePeriod)period).getFrom().getTime()));
				ps.setTimestamp(dateIdx+2, new Timestamp(((Period.AbsolutePeriod)period).getTo().getTime()+DateUtils.MILLIS_PER_DAY));
			}else if(period instanceof Period.RelativePeriod){
				ps.setTimestamp(dateIdx+1, new Timestamp(DateUtils.addDays(new Date(), 1-((Period.RelativePeriod)period).getDays()).getTime()));
				ps.setTimestamp(dateIdx+2, new Timestamp(Calendar.getInstance().getTime().getTime()));
			}
			rs = ps.executeQuery();
			while(rs.next()){
				int num = rs.getInt("CNT");
				// Keys are java.sql.Date values from the CD column in an unordered HashMap; days
				// with no matching rows are simply absent.
				map.put(rs.getDate("CD"), num);
			}

		}catch(SQLException e){
			_logger.error("",e);
		}finally{
			DBUtils.close(conn, ps, rs);
		}
		return map;
	}

	/**
	 * Maps a status scope to the STATUS_C code used in history rows: OPEN 0, ON_HOLD 1, RESOLVED
	 * 2, CLOSED 3. Any other scope gets -1.
	 */
	private long getStatus(DataSeries.Scope scope) {
		switch(scope){
			case CLOSED:
				return 3;
			case OPEN:
				return 0;
			case RESOLVED:
				return 2;
			case ON_HOLD:
				return 1;
			default:
				return -1;
		}
	}

	/**
	 * Not scoped to this DAO's customer: counts tickets per customer across all customers with an
	 * ID above 0, keeps only MARK_C 0 tickets and returns at most the ten customers with the most
	 * tickets.
	 */
	public List<TicketByCustomer> getTicketByCustomer()
	{
		List<TicketByCustomer> ticketCustomerList = new ArrayList<TicketByCustomer>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			conn  = getConnection();
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ");
			sb.append("COUNT(t.ID_C) AS CNT, c.CUSTOMER_ID_C AS CID, c.CUSTOMER_NAME_C AS CNAME FROM fm_ticket t ");
			sb.append("RIGHT JOIN customer_t c ON t.CUSTOMER_ID_C=c.CUSTOMER_ID_C ");
			sb.append("WHERE c.CUSTOMER_ID_C>0 and t.mark_c=").append(0).append(" ");
			sb.append("GROUP BY CID, CNAME ORDER BY CNT DESC");
			String sql = SQL.getInstance().getPagingSQL(sb.toString(), 0, 10);
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();

			while(rs.next()){
				int num = rs.getInt("CNT");
				TicketByCustomer ticketByCustomer = new TicketByCustomer();
				ticketByCustomer.setNumber(num);
				Customer customer = new Customer();
				customer.setId(rs.getLong("CID"));
				customer.setName(rs.getString("CNAME"));
				ticketByCustomer.setCustomer(customer);
				ticketCustomerList.add(ticketByCustomer);
			}

		}catch(SQLException e){
			_logger.error("",e);
		}finally{
			DBUtils.close(conn, ps, rs);
		}
		return ticketCustomerList;
	}

	/**
	 * Counts users per customer across all customers with an ID above 0. The RIGHT JOIN keeps
	 * customers with no users, and COUNT over the NULL user ID gives them 0; the list holds at
	 * most the top ten by count.
	 */
	public List<ClientByCustomer> getClientByCustomer()
	{
		List<ClientByCustomer> clientCustomerList = new ArrayList<ClientByCustomer>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			conn  = getConnection();
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ");
			sb.append("COUNT(u.id_c) AS CNT, c.CUSTOMER_ID_C AS CID, c.CUSTOMER_NAME_C AS CNAME FROM user_t u ");
			sb.append("RIGHT JOIN customer_t c ON c.CUSTOMER_ID_C=u.CUSTOMER_ID_C ");
			sb.append("WHERE c.CUSTOMER_ID_C>0 ");
			sb.append("GROUP BY CID, CNAME ORDER BY CNT DESC");
			String sql = SQL.getInstance().getPagingSQL(sb.toString(), 0, 10);
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();

			while(rs.next()){
				int num = rs.getInt("CNT");
				ClientByCustomer clientByCustomer = new ClientByCustomer();
				clientByCustomer.setNumber(num);
				Customer customer = new Customer();
				customer.setId(rs.getLong("CID"));
				customer.setName(rs.getString("CNAME"));
				clientByCustomer.setCustomer(customer);
				clientCustomerList.add(clientByCustomer);
			}

		}catch(SQLException e){
			_logger.error("",e);
		}finally{
			DBUtils.close(conn, ps, rs);
		}
		return clientCustomerList;
	}

	/**
	 * Wraps each priority/count pair from priorityTicket in a TicketByPriority. The map is a
	 * HashMap, so the list order is not tied to the priority value.
	 */
	public List<TicketByPriority> getTicketByPriority(Map<String, String> searchParams)
	{
		Map<Short, Integer> priorityTicket = priorityTicket(searchParams);
		List<TicketByPriority> ticketByPriorityList = new ArrayList<TicketByPriority>();
		Iterator<Entry<Short, Integer>> it =  priorityTicket.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<Short, Integer> en = it.next();
			TicketByPriority ticketByPriority = new TicketByPriority();
			ticketByPriority.setNumber(en.getValue());
			ticketByPriority.setPriority(en.getKey());
			ticketByPriorityList.add(ticketByPriority);
		}
		return ticketByPriorityList;
	}

	/**
	 * Returns ticket counts per PRIORITY_C for this customer. Priorities 0 to 3 are seeded with 0
	 * so they appear even with no tickets; query rows overwrite them, and any other priority value
	 * is added as a new key.
	 */
	public Map<Short, Integer> priorityTicket(Map<String, String> searchParams)
	{
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		Map<Short, Integer> map = new HashMap<Short, Integer>();

		map.put((short) 0, 0);
		map.put((short) 1, 0);
		map.put((short) 2, 0);
		map.put((short) 3, 0);

		try{
			conn  = getConnection();
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT COUNT(t.ID_C) AS CNT, t.PRIORITY_C FROM fm_ticket t ");
			sb.append("WHERE t.CUSTOMER_ID_C=").append(this.getCustomerID());
			long from = 0;
			long to = 0;
			// starttime and endtime are epoch milliseconds as strings; both must be present for
			// the filter. Long.parseLong throws NumberFormatException on non-numeric text, which
			// the SQLException handler does not catch. Both bounds are exclusive.
			if(searchParams!=null && searchParams.get("starttime")!=null && searchParams.get("endtime")!=null){
				from = Long.parseLong(searchParams.get("starttime"));
				to = Long.parseLong(searchParams.get("endtime"));
				sb.append(" AND t.CREATE_DATE_C>? AND t.CREATE_DATE_C<?");
			}
			sb.append(" AND t.MARK_C=").append(0);
			sb.append(" GROUP BY t.PRIORITY_C ORDER BY t.PRIORITY_C");
			ps = conn.prepareStatement(sb.toString());
			if(from!=0 && to!=0){
				ps.setTimestamp(1, new Timestamp(from));
				ps.setTimestamp(2, new Timestamp(to));
			}
			rs = ps.executeQuery();
			while(rs.next()){
				int num = rs.getInt("CNT");
				map.put(rs.getShort("PRIORITY_C"), num);
			}

		}catch(SQLException e){
			_logger.error("",e);
		}finally{
			DBUtils.close(conn, ps, rs);
		}
		return map;
	}

	/**
	 * Returns counts per status code for this customer's MARK_C 0 tickets, with codes 0 to 3
	 * seeded at 0. currentDay keeps only tickets whose converted creation day equals the current
	 * day converted the same way; a non-null user also restricts to tickets that user owns. user
	 * may be null here.
	 */
	public Map<Short,Integer> statusTicket(boolean currentDay, User user) {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
        Map<Short, Integer> map = new HashMap<Short, Integer>();

        map.put((short) 0, 0);
        map.put((short) 1, 0);
        map.put((short) 2, 0);
        map.put((short) 3, 0);

        try{
            conn  = getConnection();
            StringBuilder builder = new StringBuilder();
            builder.append("select count(id_c) as cnt, status_c from fm_ticket where customer_id_c=")
            .append(this.getCustomerID()).append(" and mark_c=").append(0);
            if(currentDay){
                String fromTZ = null;
                String toTZ = null;
                if(user!=null && user.getTimezoneID()!=null){
                	TimeZone customerTimeZone = DaoManager.getInstance().getCustomerDao()
                	.getCustomerTimeZone(this.getCustomerID());
                	toTZ = getTzInHour(customerTimeZone.getRawOffset());
                	fromTZ = getTzInHour(TimeZone.getTimeZone(user.getTimezoneID()).getRawOffset());
                }

            	builder.append(" and cast(").append(SQL.getInstance().getConvertTzField("create_date_c", fromTZ, toTZ)).append(" as date)=cast(")
            	.append(SQL.getInstance().getConvertTzField("current_timestamp", fromTZ, toTZ)).append(" as date)");
            }
            if(user!=null)
            	builder.append(" and user_id_c=").append(user.getId());
            builder.append(" group by status_c");
            ps = conn.prepareStatement(builder.toString());
            rs = ps.executeQuery();
            while(rs.next()){
                map.put(rs.getShort("status_c"), rs.getInt("cnt"));
            }

        }catch(SQLException e){
            _logger.error("",e);
        }finally{
            DBUtils.close(conn, ps, rs);
        }
        return map;
	}

	/**
	 * Shorthand for statusTicket restricted to tickets created on the current day.
	 */
	public Map<Short,Integer> todayTicket(User user) {
		return statusTicket(true, user);
	}

	/**
	 * Counts this customer's MARK_C 0 tickets whose status is neither 2 nor 3 and that have a due
	 * date. todayOverdue picks tickets due on the current converted day, otherwise tickets due on
	 * an earlier day.
	 */
	public int overdueTicket(boolean todayOverdue, User user)
	{
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		int num = 0;
        String fromTZ = null;
        String toTZ = null;
        if(user!=null && user.getTimezoneID()!=null){
        	TimeZone customerTimeZone = DaoManager.getInstance().getCustomerDao()
        	.getCustomerTimeZone(this.getCustomerID());
        	toTZ = getTzInHour(customerTimeZone.getRawOffset());
        	fromTZ = getTzInHour(TimeZone.getTimeZone(user.getTimezoneID()).getRawOffset());
        }
		try{
			conn  = getConnection();
			StringBuilder sb = new StringBuilder();
			sb.append("select count(id_c) as cnt from fm_ticket t ");

			// The WHERE clause is built apart from the SELECT so that applyPermissionSQL appends
			// its role conditions to it before the two are joined.
			StringBuilder sb0 = new StringBuilder();
			sb0.append("where t.customer_id_c=").append(this.getCustomerID())
			.append(" and t.mark_c=").append(0);
			sb0.append(" and t.status_c<>").append(2)
			.append(" and t.status_c<>").append(3);

			if(todayOverdue)
				sb0.append(" and t.due_date_c is not null and cast(").append(SQL.getInstance().getConvertTzField("t.due_date_c", fromTZ, toTZ)).append(" as date)=cast(")
				.append(SQL.getInstance().getConvertTzField("current_timestamp", fromTZ, toTZ)).append(" as date)");
			else
				sb0.append(" and t.due_date_c is not null and cast(").append(SQL.getInstance().getConvertTzField("t.due_date_c", fromTZ, toTZ)).append(" as date)<cast(")
				.append(SQL.getInstance().getConvertTzField("current_timestamp", fromTZ, toTZ)).append(" as date)");

			// End users see only tickets they own; a user with role 2 gets the permission
			// conditions the ticket reader derives from their preference permission. Other roles,
			// and a null user, get no extra filter.
			if(user!=null){
				if(user.isEndUser()){
					sb0.append(" and t.user_id_c=").append(user.getId());
				}else if(user.getRole()==2){
					PrefTechnician.PrefPermission permission = DaoManager.getInstance()
					.getPrefDao(this.getCustomerID()).getPrefPermission(user);
					DaoManager.getInstance()
					.getTicketDao(getCustomerID()).getTicketReader()
					.applyPermissionSQL(sb0, permission, user);
				}
			}
			sb.append(sb0);
			ps = conn.prepareStatement(sb.toString());
			rs = ps.executeQuery();
			if(rs.next()){
				num = rs.getInt("cnt");
			}

		}catch(SQLException e){
			_logger.error("",e);
		}finally{
			DBUtils.close(conn, ps, rs);
		}
		return num;
	}

	/**
	 * Returns open, on-hold and overdue counts grouped by type, group, technician, priority or
	 * category, or null for any other type or on failure. Both SQL texts are built before any
	 * statement runs, so an unknown type returns before touching the database.
	 */
	public ArrayList<TicketByStatus> getTicketByStatus(String type, User user)
	{
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		ResultSet rsOverDue = null;
		try{
			conn  = getConnection();
			StringBuilder builder = prepareStatusSql(type);
			if(builder==null)
				return null;
			StringBuilder builderOverDue = prepareOverDueSql(type, user);
			if(builderOverDue==null)
				return null;
			ps = conn.prepareStatement(builder.toString());
			rs = ps.executeQuery();

			// ps is reused for the second query while rs stays open, because the merger reads both
			// result sets together.
			ps = conn.prepareStatement(builderOverDue.toString());
			rsOverDue = ps.executeQuery();

			return getTicketByStatus(rs, rsOverDue, type);

		}catch(SQLException e){
			_logger.error("",e);
		}finally{
			DBUtils.close(conn, ps, rs);
			// The overdue result set is closed separately because the first call only receives rs.
			DBUtils.close(null, null, rsOverDue);
		}
		return null;
	}

	/**
	 * Merges per-key status rows with per-key overdue rows. A status row sets the open count for
	 * code 0 or the on-hold count for code 1 and ignores other codes. An overdue row only updates
	 * a key already created from a status row, so overdue keys with no status row are dropped.
	 */
	private ArrayList<TicketByStatus> getTicketByStatus(ResultSet rsStatus,
			ResultSet rsOverDue, String type)
	throws SQLException {
		ArrayList<TicketByStatus> ticketByStatusList = new ArrayList<TicketByStatus>();
		if("by_type".equals(type)){
			// Keyed by TYPE_C; the inner join to the type table means every row has a type.
			Map<Long, TicketByStatus> map = new HashMap<Long, TicketByStatus>();
			while(rsStatus.next()){
				TicketByStatus ticketByStatus = map.get(rsStatus.getLong("TYPE_C"));
				if(ticketByStatus==null){
					 ticketByStatus = new TicketByStatus();
					 ticketByStatus.setKey(rsStatus.getString("NAME_C"));
					 ticketByStatus.setKeyID(rsStatus.getLong("TYPE_C"));
					 map.put(rsStatus.getLong("TYPE_C"), ticketByStatus);
				}
				ticketByStatus.setType("by_type");

				switch(rsStatus.getShort("STATUS_C")){
					case 0:
						ticketByStatus.setNumberOpen(rsStatus.getInt("CNT"));
						break;
					case 1:
						ticketByStatus.setNumberOnHold(rsStatus.getInt("CNT"));
						break;
				}
			}
			while(rsOverDue.next()){
				TicketByStatus ticketByStatus_ = map.get(rsOverDue.getLong("TYPE_C"));
				if(ticketByStatus_!=null){
					ticketByStatus_.setNumberOverDue(rsOverDue.getInt("CNT"));
				}
			}
			Iterator<Entry<Long, TicketByStatus>> it = map.entrySet().iterator();
			while(it.hasNext()){
				Entry<Long, TicketByStatus> en = it.next();
				ticketByStatusList.add(en.getValue());
			}
		}else if("by_group".equals(type)){
			// Rows with a NULL group name are tickets the LEFT JOIN matched to no group; they are
			// summed into the unassigned counters instead of getting an entry of their own.
			int numberOpenUnassigned = 0;
			int numberOnHoldUnassigned = 0;
			int numberOverDueUnassigned = 0;
			Map<String, TicketByStatus> map = new HashMap<String, TicketByStatus>();
			while(rsStatus.next()){
				String key = rsStatus.getString("NAME_C");
				if(key==null){
					int status = rsStatus.getShort("STATUS_C");
					if(status==0)
						numberOpenUnassigned+=rsStatus.getInt("CNT");
					else if(status==1)
						numberOnHoldUnassigned+=rsStatus.getInt("CNT");
					continue;
				}

				TicketByStatus ticketByStatus = map.get(key);
				if(ticketByStatus==null){
					 ticketByStatus = new TicketByStatus();
					 ticketByStatus.setKey(key);
					 if(key!=null)
						 ticketByStatus.setKeyID(rsStatus.getLong("ID_C"));
					 map.put(key, ticketByStatus);
				}
				ticketByStatus.setType("by_group");

				switch(rsStatus.getShort("STATUS_C")){
					case 0:
						ticketByStatus.setNumberOpen(rsStatus.getInt("CNT"));
						break;
					case 1:
						ticketByStatus.setNumberOnHold(rsStatus.getInt("CNT"));
						break;
				}
			}
			while(rsOverDue.next()){
				String key = rsOverDue.getString("NAME_C");
				// The overdue query finds groups through the ticket owner's group membership and
				// is matched here to status entries by group name.
				if(key==null){
					numberOverDueUnassigned+=rsOverDue.getInt("CNT");
					continue;
				}
				TicketByStatus ticketByStatus_ = map.get(key);
				if(ticketByStatus_!=null){
					ticketByStatus_.setNumberOverDue(rsOverDue.getInt("CNT"));
				}
			}
			Iterator<Entry<String, TicketByStatus>> it = map.entrySet().iterator();
			while(it.hasNext()){
				Entry<String, TicketByStatus> en = it.next();
				ticketByStatusList.add(en.getValue());
			}
			// The unassigned totals always end the list as one extra entry with keyID -1 and no
			// key, even when all three totals are 0.
			TicketByStatus ticketByStatus = new TicketByStatus();
			ticketByStatus.setType("by_group");
			ticketByStatus.setNumberOpen(numberOpenUnassigned);
			ticketByStatus.setNumberOnHold(numberOnHoldUnassigned);
			ticketByStatus.setNumberOverDue(numberOverDueUnassigned);
			ticketByStatus.setKeyID(-1);
			ticketByStatusList.add(ticketByStatus);
		}else if("by_technician".equals(type)){
			int numberOpenUnassigned = 0;
			int numberOnHoldUnassigned = 0;
			int numberOverDueUnassigned = 0;
			Map<String, TicketByStatus> map = new HashMap<String, TicketByStatus>();
			// Entries are keyed by technician name, with the keyID taken from the user ID that the
			// status query aliases as assign_to_c.
			while(rsStatus.next()){
				String key = rsStatus.getString("name_c");
				if(key==null){
					int status = rsStatus.getShort("STATUS_C");
					if(status==0)
						numberOpenUnassigned+=rsStatus.getInt("CNT");
					else if(status==1)
						numberOnHoldUnassigned+=rsStatus.getInt("CNT");
					continue;
				}

				TicketByStatus ticketByStatus = map.get(key);
				if(ticketByStatus==null){
					 ticketByStatus = new TicketByStatus();
					 ticketByStatus.setKey(key);
					 ticketByStatus.setKeyID(rsStatus.getLong("assign_to_c"));
					 map.put(key, ticketByStatus);
				}
				ticketByStatus.setType("by_technician");

				switch(rsStatus.getShort("STATUS_C")){
					case 0:
						ticketByStatus.setNumberOpen(rsStatus.getInt("CNT"));
						break;
					case 1:
						ticketByStatus.setNumberOnHold(rsStatus.getInt("CNT"));
						break;
				}
			}
			while(rsOverDue.next()){
				// In the overdue query assign_to_c is the technician's name, so this string lookup
				// matches the name keys built above.
				String key = rsOverDue.getString("assign_to_c");
				if(key==null){
					numberOverDueUnassigned+=rsOverDue.getInt("CNT");
					continue;
				}
				TicketByStatus ticketByStatus_ = map.get(key);
				if(ticketByStatus_!=null){
					ticketByStatus_.setNumberOverDue(rsOverDue.getInt("CNT"));
				}
			}
			Iterator<Entry<String, TicketByStatus>> it = map.entrySet().iterator();
			while(it.hasNext()){
				Entry<String, TicketByStatus> en = it.next();
				ticketByStatusList.add(en.getValue());
			}
			// The unassigned entry for technicians gets no key and no keyID.
			TicketByStatus ticketByStatus = new TicketByStatus();
			ticketByStatus.setType("by_technician");
			ticketByStatus.setNumberOpen(numberOpenUnassigned);
			ticketByStatus.setNumberOnHold(numberOnHoldUnassigned);
			ticketByStatus.setNumberOverDue(numberOverDueUnassigned);
			ticketByStatusList.add(ticketByStatus);

		}else if("by_priority".equals(type)){
			// Priority is both the key, as text, and the keyID; priorities need no unassigned
			// entry because every ticket row carries one.
			Map<Short, TicketByStatus> map = new HashMap<Short, TicketByStatus>();
			while(rsStatus.next()){
				TicketByStatus ticketByStatus = map.get(rsStatus.getShort("PRIORITY_C"));
				if(ticketByStatus==null){
					 ticketByStatus = new TicketByStatus();
					 ticketByStatus.setKey(rsStatus.getShort("PRIORITY_C")+"");
					 ticketByStatus.setKeyID(rsStatus.getShort("PRIORITY_C"));
					 map.put(rsStatus.getShort("PRIORITY_C"), ticketByStatus);
				}
				ticketByStatus.setType("by_priority");

				switch(rsStatus.getShort("STATUS_C")){
					case 0:
						ticketByStatus.setNumberOpen(rsStatus.getInt("CNT"));
						break;
					case 1:
						ticketByStatus.setNumberOnHold(rsStatus.getInt("CNT"));
						break;
				}
			}
			while(rsOverDue.next()){
				TicketByStatus ticketByStatus_ = map.get(rsOverDue.getShort("PRIORITY_C"));
				if(ticketByStatus_!=null){
					ticketByStatus_.setNumberOverDue(rsOverDue.getInt("CNT"));
				}
			}
			Iterator<Entry<Short, TicketByStatus>> it = map.entrySet().iterator();
			while(it.hasNext()){
				Entry<Short, TicketByStatus> en = it.next();
				ticketByStatusList.add(en.getValue());
			}
		}else if("by_category".equals(type)){

			int numberOpenUnassigned = 0;
			int numberOnHoldUnassigned  = 0;
			int numberOverDueUnassigned = 0;

			Map<String, TicketByStatus> map = new HashMap<String, TicketByStatus>();
			while(rsStatus.next()){
				// A NULL category name comes from tickets the LEFT JOIN matched to no category
				// row; those counts feed the unassigned totals.
				String key = rsStatus.getString("CATEGORY_C");
				if(key==null){
					int status = rsStatus.getShort("STATUS_C");
					if(status==0)
						numberOpenUnassigned+=rsStatus.getInt("CNT");
					else if(status==1)
						numberOnHoldUnassigned+=rsStatus.getInt("CNT");
					continue;
				}
				TicketByStatus ticketByStatus = map.get(key);
				if(ticketByStatus==null){
					 ticketByStatus = new TicketByStatus();
					 ticketByStatus.setKey(key);
					 ticketByStatus.setKeyID(rsStatus.getLong("CATEGORY_ID_C"));
					 map.put(key, ticketByStatus);
				}
				ticketByStatus.setType("by_category");

				switch(rsStatus.getShort("STATUS_C")){
					case 0:
						ticketByStatus.setNumberOpen(rsStatus.getInt("CNT"));
						break;
					case 1:
						ticketByStatus.setNumberOnHold(rsStatus.getInt("CNT"));
						break;
				}
			}
			while(rsOverDue.next()){
				String key = rsOverDue.getString("CATEGORY_C");
				if(key==null){
					numberOverDueUnassigned+=rsOverDue.getInt("CNT");
					continue;
				}
				TicketByStatus ticketByStatus_ = map.get(key);
				if(ticketByStatus_!=null){
					ticketByStatus_.setNumberOverDue(rsOverDue.getInt("CNT"));
				}
			}
			Iterator<Entry<String, TicketByStatus>> it = map.entrySet().iterator();
			while(it.hasNext()){
				Entry<String, TicketByStatus> en = it.next();
				ticketByStatusList.add(en.getValue());
			}
			TicketByStatus ticketByStatus = new TicketByStatus();
			ticketByStatus.setType("by_category");
			ticketByStatus.setNumberOpen(numberOpenUnassigned);
			ticketByStatus.setNumberOnHold(numberOnHoldUnassigned);
			ticketByStatus.setNumberOverDue(numberOverDueUnassigned);
			// keyID -100 marks the uncategorized entry in this breakdown.
			ticketByStatus.setKeyID(-100);
			ticketByStatusList.add(ticketByStatus);
		}
		return ticketByStatusList;
	}

	/**
	 * Builds the overdue query for one breakdown type, or returns null for an unknown type. A
	 * ticket is overdue when it has a due date, the converted current time is later than the
	 * converted due date, and its status is neither 3 nor 2. user must be non-null because its
	 * time zone is read first.
	 */
	private StringBuilder prepareOverDueSql(String type, User user) {
		String fromTZ = null;
		String toTZ = null;
		if(user.getTimezoneID()!=null){
			TimeZone customerTimeZone = DaoManager.getInstance().getCustomerDao()
			.getCustomerTimeZone(this.getCustomerID());
			toTZ = getTzInHour(customerTimeZone.getRawOffset());
			fromTZ = getTzInHour(TimeZone.getTimeZone(user.getTimezoneID()).getRawOffset());
		}

		StringBuilder sb = new StringBuilder();
		if("by_type".equals(type)){
			sb.append("SELECT COUNT(t.ID_C) AS CNT, t.TYPE_C, tp.NAME_C FROM fm_ticket t ");
			sb.append("INNER JOIN fm_ticket_type tp ON tp.ID_C=t.TYPE_C ");
			sb.append("WHERE t.CUSTOMER_ID_C=").append(this.getCustomerID());
			sb.append(" AND (t.DUE_DATE_C IS NOT NULL AND ").append(SQL.getInstance().getConvertTzField("current_timestamp", fromTZ, toTZ)).append(">").append(SQL.getInstance().getConvertTzField("t.DUE_DATE_C", fromTZ, toTZ)).append(") ");
			sb.append("AND t.STATUS_C<> ").append(3).append(" AND t.STATUS_C<>").append(2);
			sb.append(" AND t.MARK_C=").append(0).append(" ");
			sb.append("GROUP BY t.TYPE_C, tp.NAME_C");
		}else if("by_group".equals(type)){
			sb.append("SELECT COUNT(t.ID_C) AS CNT, g.ID_C, g.NAME_C FROM fm_ticket t ");
			sb.append("LEFT JOIN user_t u ON (u.id_c=t.user_id_c AND t.CUSTOMER_ID_C=u.CUSTOMER_ID_C) ");
			sb.append("LEFT JOIN fm_user_group ug ON ug.USER_id_C=u.id_C ");
			sb.append("LEFT JOIN fm_group g ON g.ID_C=ug.GROUP_ID_C ");
			sb.append("WHERE t.CUSTOMER_ID_C=").append(this.getCustomerID());
			sb.append(" AND (t.DUE_DATE_C IS NOT NULL AND ").append(SQL.getInstance().getConvertTzField("current_timestamp", fromTZ, toTZ)).append(">").append(SQL.getInstance().getConvertTzField("t.DUE_DATE_C", fromTZ, toTZ)).append(") ");
			sb.append("AND t.STATUS_C<> ").append(3).append(" AND t.STATUS_C<>").append(2);
			sb.append(" AND t.MARK_C=").append(0).append(" ");
			sb.append("GROUP BY g.ID_C, g.NAME_C");
		}else if("by_technician".equals(type)){
			// The technician's name is aliased as assign_to_c, while the status query uses that
			// alias for the user ID.
			sb.append("SELECT COUNT(t.ID_C) AS CNT, u.name_c as assign_to_c FROM fm_ticket t ");
			sb.append("left join fm_ticket_assignee tas on tas.ticket_id_c=t.id_c ");
			sb.append("LEFT JOIN user_t u ON tas.user_id_c=u.id_c ");
			sb.append("WHERE  t.CUSTOMER_ID_C=").append(this.getCustomerID());
			sb.append(" AND (t.DUE_DATE_C IS NOT NULL AND ").append(SQL.getInstance().getConvertTzField("current_timestamp", fromTZ, toTZ)).append(">").append(SQL.getInstance().getConvertTzField("t.DUE_DATE_C", fromTZ, toTZ)).append(") ");
			sb.append("AND t.STATUS_C<> ").append(3).append(" AND t.STATUS_C<>").append(2);
			sb.append(" AND t.MARK_C=").append(0).append(" ");
			sb.append("GROUP BY u.name_c");
		}else if("by_priority".equals(type)){
			sb.append("SELECT COUNT(t.ID_C) AS CNT, t.PRIORITY_C FROM fm_ticket t ");
			sb.append("WHERE t.CUSTOMER_ID_C=").append(this.getCustomerID());
			sb.append(" AND (t.DUE_DATE_C IS NOT NULL AND ").append(SQL.getInstance().getConvertTzField("current_timestamp", fromTZ, toTZ)).append(">").append(SQL.getInstance().getConvertTzField("t.DUE_DATE_C", fromTZ, toTZ)).append(") ");
			sb.append("AND t.STATUS_C<> ").append(3).append(" AND t.STATUS_C<>").append(2);
			sb.append(" AND t.MARK_C=").append(0).append(" ");
			sb.append("GROUP BY t.PRIORITY_C");
		}else if("by_category".equals(type)){
			sb.append("SELECT COUNT(t.ID_C) AS CNT, t.CATEGORY_ID_C, c.CATEGORY_C FROM fm_ticket t ");
			sb.append("LEFT JOIN fm_category c ON c.ID_C=t.CATEGORY_ID_C ");
			sb.append("WHERE t.CUSTOMER_ID_C=").append(this.getCustomerID());
			sb.append(" AND (t.DUE_DATE_C IS NOT NULL AND ").append(SQL.getInstance().getConvertTzField("current_timestamp", fromTZ, toTZ)).append(">").append(SQL.getInstance().getConvertTzField("t.DUE_DATE_C", fromTZ, toTZ)).append(") ");
			sb.append("AND t.STATUS_C<> ").append(3).append(" AND t.STATUS_C<>").append(2);
			sb.append(" AND t.MARK_C=").append(0).append(" ");
			sb.append("GROUP BY t.CATEGORY_ID_C, c.CATEGORY_C");
		}else{
			return null;
		}
		return sb;
	}

	/**
	 * Builds the per-status count query for one breakdown type, grouped by status and the
	 * breakdown key, or returns null for an unknown type. Every variant keeps only this customer's
	 * MARK_C 0 tickets.
	 */
	private StringBuilder prepareStatusSql(String type) {
		StringBuilder sb = new StringBuilder();
		if("by_type".equals(type)){
			sb.append("SELECT COUNT(t.ID_C) AS CNT, t.STATUS_C, t.TYPE_C, tp.ID_C, tp.NAME_C FROM fm_ticket t ");
			sb.append("INNER JOIN fm_ticket_type tp ON tp.ID_C=t.TYPE_C ");
			sb.append("WHERE t.CUSTOMER_ID_C=").append(this.getCustomerID());
			sb.append(" AND t.MARK_C=").append(0).append(" ");
			sb.append("GROUP BY t.STATUS_C, t.TYPE_C, tp.NAME_C, tp.ID_C");
		}else if("by_group".equals(type)){
			// Groups here come from the ticket's own group column, not from the owner's
			// memberships.
			sb.append("select count(t.id_c) as cnt, t.status_c, g.id_c, g.name_c from fm_ticket t ");
			sb.append("left join fm_group g on g.id_c=t.group_id_c ");
			sb.append("where t.customer_id_c=").append(this.getCustomerID());
			sb.append(" AND t.MARK_C=").append(0).append(" ");
			sb.append("GROUP BY t.STATUS_C, g.ID_C, g.NAME_C");
		}else if("by_technician".equals(type)){
			sb.append("SELECT COUNT(t.ID_C) AS CNT, t.STATUS_C, u.name_c, u.id_c as assign_to_c FROM fm_ticket t ");
			sb.append("left join fm_ticket_assignee tas on tas.ticket_id_c=t.id_c ");
			sb.append("LEFT JOIN user_t u ON (tas.user_id_c=u.id_c AND t.CUSTOMER_ID_C=u.CUSTOMER_ID_C) ");
			sb.append("WHERE  t.CUSTOMER_ID_C=").append(this.getCustomerID());
			sb.append(" AND t.MARK_C=").append(0).append(" ");
			sb.append("GROUP BY t.STATUS_C, u.name_c, assign_to_c");

		}else if("by_category".equals(type)){
			sb.append("SELECT COUNT(t.ID_C) AS CNT, t.STATUS_C, t.CATEGORY_ID_C, c.CATEGORY_C FROM fm_ticket t ");
			sb.append("LEFT JOIN fm_category c ON c.ID_C=t.CATEGORY_ID_C ");
			sb.append("WHERE t.CUSTOMER_ID_C=").append(this.getCustomerID());
			sb.append(" AND t.MARK_C=").append(0).append(" ");
			sb.append("GROUP BY t.STATUS_C, t.CATEGORY_ID_C, c.CATEGORY_C");
		}else if("by_priority".equals(type)){
			sb.append("SELECT COUNT(t.ID_C) AS CNT, t.STATUS_C, t.PRIORITY_C FROM fm_ticket t ");
			sb.append("WHERE t.CUSTOMER_ID_C=").append(this.getCustomerID());
			sb.append(" AND t.MARK_C=").append(0).append(" ");
			sb.append("GROUP BY t.STATUS_C, t.PRIORITY_C");
		}else{
			return null;
		}
		return sb;
	}

	/**
	 * Returns tickets created per day since a point day days before now. Roles 1 and 2 count every
	 * ticket of the user's customer through the user join; role 3 counts only tickets the user
	 * owns in this DAO's customer.
	 */
	public Map<Date, Integer> getTicketsAssignedPerDay(User user, int day)
	{
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		Map<Date, Integer> map = new HashMap<Date, Integer>();
		try{
			conn  = getConnection();
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT COUNT(t.ID_C) AS CNT, CAST(t.CREATE_DATE_C AS DATE) AS CD FROM fm_ticket t");
			switch(user.getRole()){
				case 1:
				case 2:
					sb.append(" INNER JOIN user_t u ON (u.id_c=t.user_id_c AND u.CUSTOMER_ID_C=t.CUSTOMER_ID_C) WHERE u.CUSTOMER_ID_C=");
					sb.append(user.getCustomerID());
					break;
				case 3:
					sb.append(" WHERE t.USER_id_C=").append(user.getId());
					sb.append(" AND t.CUSTOMER_ID_C=").append(getCustomerID());
					break;
				default:
					break;
			}
			sb.append(" AND t.CREATE_DATE_C>? GROUP BY CD ORDER BY CD DESC");

			ps = conn.prepareStatement(sb.toString());
			// Calendar is lenient, so subtracting days from DAY_OF_MONTH rolls back across months:
			// on the 2nd with day 3 the field becomes -1, which lands three days earlier in the
			// previous month. The time of day is kept from now.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH)-day);
			ps.setTimestamp(1, new Timestamp(c.getTime().getTime()));
			rs = ps.executeQuery();
			while(rs.next()){
				int num = rs.getInt("CNT");
				map.put(rs.getDate("CD"), num);
			}

		}catch(SQLException e){
			_logger.error("",e);
		}finally{
			DBUtils.close(conn, ps, rs);
		}
		return map;
	}

	/**
	 * Sums comment time per organization or per technician and returns at most ten entries,
	 * largest first, in a LinkedHashMap that keeps that order.
	 */
	public Map<Object, Integer> getTimeSpent(long from, long to, int type, boolean closedTicketOnly)
	{
		Map<Object, Integer> result = new LinkedHashMap<Object, Integer>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			conn = getConnection();
			StringBuilder sb = new StringBuilder();
			StringBuilder whereSb = new StringBuilder();
			// type 0: per organization, type 1: per technician
			if(type==0){
				// Time is attributed to the organization of the ticket owner; an owner in two
				// organizations counts toward both.
				sb.append("select o.id_c, o.name_c, sum(c.time_spend_c) as ts from fm_comment c ");
				sb.append("inner join fm_ticket t on t.id_c=c.ticket_id_c ");
				sb.append("inner join user_t u on u.id_c=t.user_id_c ");
				sb.append("left join fm_user_organization uo on uo.user_id_c=u.id_c ");
				sb.append("left join fm_organization o on o.id_c=uo.organization_id_c ");
			}else if(type==1){
				sb.append("select u.id_c, u.name_c, sum(c.time_spend_c) as ts from fm_comment c ");
				// The RIGHT JOIN keeps users with no comments; their NULL sum reads as 0 through
				// getInt.
				sb.append("right join user_t u on u.id_c=c.user_id_c ");
			}
			// from is an exclusive lower bound and to an inclusive upper bound; a 0 value drops
			// that side.
			whereSb.append("where u.customer_id_c=").append(getCustomerID()).append(" ");
			if(from!=0 && to!=0){
				whereSb.append(" and c.comment_date_c<=? and c.comment_date_c>? ");
			}else if(from!=0){
				whereSb.append(" and c.comment_date_c>? ");
			}else if(to!=0){
				whereSb.append(" and c.comment_date_c<=? ");
			}

			// The ticket join for type 1 is appended to sb before whereSb is added, which keeps
			// the join ahead of the WHERE clause.
			if(closedTicketOnly){
				if(type==1){
					sb.append("inner join fm_ticket t on t.id_c=c.ticket_id_c ");
				}
				whereSb.append("and t.status_c=").append(3).append(" ");
			}

			if(type==0){
				whereSb.append(" group by o.id_c, o.name_c ");
			}else if(type==1){
				whereSb.append(" and u.role_c<>").append(3).append(" ");
				whereSb.append(" group by u.id_c, u.name_c ");
			}
			whereSb.append(" order by ts desc");

			String sql = SQL.getInstance().getPagingSQL(sb.append(whereSb).toString(), 0, 10);
			ps = conn.prepareStatement(sql);
			// The values are bound in the order the clauses were written: with both bounds, to
			// goes to index 1 and from to index 2.
			int k = 0;
			if(from!=0 && to!=0){
				ps.setTimestamp(++k, new Timestamp(to));
				ps.setTimestamp(++k, new Timestamp(from));
			}else if(from!=0){
				ps.setTimestamp(++k, new Timestamp(from));
			}else if(to!=0){
				ps.setTimestamp(++k, new Timestamp(to));
			}
			rs = ps.executeQuery();
			while(rs.next()){
				if(type==0){
					Organization organization = new Organization();
					// getLong reads NULL as 0, so the name check is what catches owners without an
					// organization; their time is stored under an Organization with no ID or name.
					if(rs.getLong("id_c")>=0 && rs.getString("name_c")!=null){
						organization.setId(rs.getLong("id_c"));
						organization.setName(rs.getString("name_c"));
					}
					result.put(organization, rs.getInt("ts"));
				}else if(type==1){
					User user = new User();
					user.setId(rs.getLong("id_c"));
					user.setName(rs.getString("name_c"));
					result.put(user, rs.getInt("ts"));
				}
			}

		}catch(SQLException e){
			_logger.error("",e);
		}finally{
			DBUtils.close(conn, ps, rs);
		}
		return result;
	}

	/**
	 * Returns time spent per comment day on tickets owned by members of one organization,
	 * optionally only tickets with status 3. The date bounds come from the period the same way as
	 * in the period chart: the end day is covered fully for absolute periods.
	 */
	public Map<Date, Integer> getTimeSpendOrganizationData(Organization organization,
			TimeSpentReportSetting timeSpentReportSetting) {
		Map<Date, Integer> result = new HashMap<Date, Integer>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			conn = getConnection();
			StringBuilder sb = new StringBuilder();
			StringBuilder whereSb = new StringBuilder();
			sb.append("select cast(c.comment_date_c as date) as dt, sum(c.time_spend_c) as ts from fm_comment c ");
			sb.append("inner join fm_ticket t on t.id_c=c.ticket_id_c ");
			sb.append("inner join user_t u on u.id_c=t.user_id_c ");
			sb.append("inner join fm_user_organization uo on uo.user_id_c=u.id_c ");
			sb.append("inner join fm_organization o on o.id_c=uo.organization_id_c ");
			whereSb.append(" where o.id_c=").append(organization.getId());
			if(timeSpentReportSetting.getClosedTicketOnly()){
				whereSb.append(" and t.status_c=").append(3);
			}
			whereSb.append(" and c.comment_date_c>? and c.comment_date_c<=? ");
			whereSb.append(" group by dt");
			ps = conn.prepareStatement(sb.append(whereSb).toString());
			Period period = timeSpentReportSetting.getPeriod();
			if(period instanceof Period.AbsolutePeriod){
				ps.setTimestamp(1, new Timestamp(((Period.AbsolutePeriod)period).getFrom().getTime()));
				ps.setTimestamp(2, new Timestamp(((Period.AbsolutePeriod)period).getTo().getTime()+DateUtils.MILLIS_PER_DAY));
			}else if(period instanceof Period.RelativePeriod){
				ps.setTimestamp(1, new Timestamp(DateUtils.addDays(new Date(), 1-((Period.RelativePeriod)period).getDays()).getTime()));
				ps.setTimestamp(2, new Timestamp(Calendar.getInstance().getTime().getTime()));
			}
			rs = ps.executeQuery();
			while(rs.next()){
				result.put(rs.getDate("dt"), rs.getInt("ts"));
			}


		}catch(SQLException e){
			_logger.error("",e);
		}finally{
			DBUtils.close(conn, ps, rs);
		}
		return result;
	}

	/**
	 * Returns one user's time spent per comment day, then adds the matching user's data from each
	 * sub-customer. The nested call goes through that sub-customer's own DAO and so also takes in
	 * its sub-customers.
	 */
	public Map<Date, Integer> getTimeSpendAgentData(User user,
			TimeSpentReportSetting timeSpentReportSetting) {
		Map<Date, Integer> result = new HashMap<Date, Integer>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			conn = getConnection();
			StringBuilder sb = new StringBuilder();
			StringBuilder whereSb = new StringBuilder();

			sb.append("select cast(c.comment_date_c as date) as dt, sum(c.time_spend_c) as ts from fm_comment c ");

			whereSb.append(" where c.user_id_c=").append(user.getId());

			if(timeSpentReportSetting.getClosedTicketOnly()){
				// The ticket join is needed only for the status filter and is placed in sb before
				// the WHERE text is appended.
				sb.append(" inner join fm_ticket t on t.id_c=c.ticket_id_c ");
				whereSb.append(" and t.status_c=").append(3);
			}
			whereSb.append(" and c.comment_date_c>? and c.comment_date_c<=? ");
			whereSb.append(" group by dt");
			ps = conn.prepareStatement(sb.append(whereSb).toString());
			Period period = timeSpentReportSetting.getPeriod();
			if(period instanceof Period.AbsolutePeriod){
				ps.setTimestamp(1, new Timestamp(((Period.AbsolutePeriod)period).getFrom().getTime()));
				ps.setTimestamp(2, new Timestamp(((Period.AbsolutePeriod)period).getTo().getTime()+DateUtils.MILLIS_PER_DAY));
			}else if(period instanceof Period.RelativePeriod){
				ps.setTimestamp(1, new Timestamp(DateUtils.addDays(new Date(), 1-((Period.RelativePeriod)period).getDays()).getTime()));
				ps.setTimestamp(2, new Timestamp(Calendar.getInstance().getTime().getTime()));
			}
			rs = ps.executeQuery();
			while(rs.next()){
				result.put(rs.getDate("dt"), rs.getInt("ts"));
			}

			List<Customer> subCustomers = DaoManager.getInstance().getCustomerDao().getSubCustomers(getCustomerID());
			if(subCustomers!=null && subCustomers.size()>0){//search the same user in sub customers
				for(Customer cc:subCustomers){
					// The counterpart user ID is the absolute difference of the sub-customer ID
					// and this user's ID; for example sub-customer 5 and user 12 give 7. When that
					// user does not exist in the sub-customer, it is skipped.
					long uid = Math.abs(cc.getId()-user.getId());
					User u = DaoManager.getInstance().getUserDao(cc.getId()).getUser(uid);
					if(u!=null){
						Map<Date, Integer> map = DaoManager.getInstance().getDashboardDao(cc.getId()).getTimeSpendAgentData(u, timeSpentReportSetting);
						if(map!=null && map.size()>0){
							Iterator<Entry<Date, Integer>> it = map.entrySet().iterator();
							while(it.hasNext()){
								Entry<Date, Integer> en = it.next();
								// Only positive values are merged, added to any existing day: day
								// A with 30 here and 15 there becomes 45; a day only in the sub
								// map is copied over.
								if(en.getValue()>0){
									if(result.get(en.getKey())!=null){
										result.put(en.getKey(), result.get(en.getKey())+en.getValue());
									}else{
										result.put(en.getKey(), en.getValue());
									}
								}
							}
						}
					}
				}
			}

		}catch(SQLException e){
			_logger.error("",e);
		}finally{
			DBUtils.close(conn, ps, rs);
		}
		return result;
	}


	/**
	 * For each sub-customer of this customer, counts its tickets with super_c 1 and the assignee
	 * rows of the counterpart user found by the same ID difference as in getTimeSpendAgentData.
	 * Returns an empty list when there are no sub-customers and null on a naming or SQL error.
	 */
	public ArrayList<TicketBySubCustomer> getTicketBySubCustomers(User user) {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			// Takes the connection from DBUtils directly, which can throw NamingException, hence
			// its own catch.
			conn = DBUtils.getConnection();
			ArrayList<TicketBySubCustomer> notClosedTicketForSub = new ArrayList<TicketBySubCustomer>();
			ArrayList<Customer> subCustomers = DaoManager.getInstance().getCustomerDao().getSubCustomers(this.getCustomerID());
			if(subCustomers!=null && subCustomers.size()>0){
				for(Customer cc:subCustomers){
					ps = conn.prepareStatement("select count(id_c) as cnt from fm_ticket where customer_id_c=? and super_c=1");
					ps.setLong(1, cc.getId());
					rs = ps.executeQuery();
					// COUNT always yields one row, so every sub-customer gets an entry; the
					// assignee count is read from the second statement on the same connection.
					if(rs.next()){
						TicketBySubCustomer ticketBySubCustomer = new TicketBySubCustomer();
						ticketBySubCustomer.setCustomer(cc);
						ticketBySubCustomer.setNum(rs.getInt("cnt"));

						ps = conn.prepareStatement("select count(ticket_id_c) as cnt from fm_ticket_assignee where user_id_c=?");
						long uid = Math.abs(cc.getId()-user.getId());
						ps.setLong(1, uid);
						rs = ps.executeQuery();
						if(rs.next()){
							ticketBySubCustomer.setAssignToMe(rs.getInt("cnt"));
						}
						notClosedTicketForSub.add(ticketBySubCustomer);
					}
				}
			}

			return notClosedTicketForSub;

		}catch(NamingException e){
			_logger.error("",e);
		}catch(SQLException e){
			_logger.error("",e);
		}finally{
			DBUtils.close(conn, ps, rs);
		}
		return null;
	}

}
