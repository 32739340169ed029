/*
 * Translates a ticket search's list of conditions into SQL fragments for a query over tickets
 * aliased t, scoped to the customer ID held by the base class. adjustSearchSql walks the
 * conditions, dispatches on each one's ticket property, and appends one predicate per condition to
 * a local buffer, joined by AND or OR. Status-history and label conditions also append INNER JOINs
 * to joinClause. toSqlOperator, after toTypedCondition recasts rule conditions by value type,
 * supplies the comparison text with literals inlined, while date bounds go into a map of numbered
 * "?" parameters whose numbering assumes joinClause precedes whereClause.
 */
package com.fentenia.server;

import com.common.server.Dao4Customer;
import com.fentenia.data.CategoryCondition;
import com.fentenia.data.Condition;
import com.fentenia.data.Condition.Comparator;
import com.fentenia.data.Condition.NumberCondition;
import com.fentenia.data.Condition.StringCondition;
import com.fentenia.data.Group;
import com.fentenia.data.GroupCondition;
import com.fentenia.data.HistoryStatusCondition;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketCategoryBase;
import com.fentenia.data.TicketCategorySet;
import com.fentenia.data.TicketRuleCondition;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketType;
import com.fentenia.data.TicketTypeCondition;
import com.fentenia.data.User;
import com.fentenia.data.UserCondition;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Each instance serves one customer ID passed to the base class; getCustomerID() scopes the
 * creator predicate and the status-history join to it.
 */
public class TicketSearcher extends Dao4Customer
{
	static Log _logger = LogFactory.getLog(TicketRuler.class);
	
	public TicketSearcher(long customerID)
	{
		super(customerID);
	}
	
	/**
	 * Only TicketRuleCondition is retyped, by the class of its value; without a value, a creator or
	 * assignee condition is a user condition with no user. Any other value type gives null, which
	 * toSqlOperator turns into a null operator.
	 */
	private Condition toTypedCondition(Condition rawCondition)
	{
		if(!(rawCondition instanceof TicketRuleCondition))
			return rawCondition;
		
		Condition condition = null;
		Object rawValue = rawCondition.getValue();
		if(rawValue instanceof String)
			condition = new StringCondition();
		else if(rawValue instanceof Number)
			condition = new NumberCondition();
		else if(rawValue instanceof User || rawValue == null && (rawCondition.getProperty() == Ticket.Property.CREATOR
				|| rawCondition.getProperty() == Ticket.Property.ASSIGNED_TO))
			condition = new UserCondition();
		else if(rawValue instanceof TicketCategoryBase)
			condition = new CategoryCondition();
		else if(rawValue instanceof Group)
			condition = new GroupCondition();
		else if(rawValue instanceof TicketType)
			condition = new TicketTypeCondition();
		else if(rawValue instanceof TicketStatus)
		{
			// A status compares as a number, so the ID is set here; the check below then keeps it
			// instead of overwriting it with the TicketStatus object.
			condition = new NumberCondition();
			condition.setValue(((TicketStatus)rawValue).getID());
		}
		
		if(condition != null)
		{
			// Only fills in the raw value when no branch set one, so every case except
			// TicketStatus carries the original value unchanged.
			if(condition.getValue() == null)
				condition.setValue(rawCondition.getValue());
			// Comparator and property are copied so that toSqlOperator and adjustSearchSql see the
			// same ones as on the raw condition.
			condition.setComparator(rawCondition.getComparator());
			condition.setProperty(rawCondition.getProperty());
		}
		
		
		return condition;
	}
	
	// doubles single quotes so the value cannot end the SQL string literal
	private static String escapeSqlLiteral(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}
	
	// renders a numeric condition value as an SQL literal; non-numeric text is rejected
	private static String toSqlNumber(Object value)
	{
		if(value == null || value instanceof Number || value instanceof Boolean)
			return String.valueOf(value);
		// A string such as " 7 " becomes "7", while "7;x" makes Long.parseLong throw a
		// NumberFormatException that is not caught anywhere in this class; a null value yields the
		// text "null".
		return String.valueOf(Long.parseLong(String.valueOf(value).trim()));
	}
	
	/**
	 * Returns the text placed right after a column: for category, type, group and number
	 * conditions only the operator, with the caller appending the value; for user and string
	 * conditions the operand is included. An unsupported comparator gives null, which
	 * StringBuilder.append writes as "null".
	 */
	private String toSqlOperator(Condition rawCondition)
	{
		Condition condition = toTypedCondition(rawCondition);
		
		if(condition instanceof CategoryCondition)
		{
			Comparator comp = condition.getComparator();
			switch(comp)
			{
				case IS:
					return "in";
				case IS_NOT:
					return "not in";
				default:
					return null;
			}
		}
		else if(condition instanceof TicketTypeCondition)
		{
			Comparator comp = condition.getComparator();
			switch(comp)
			{
				case IS:
					return "= ";
				case IS_NOT:
					return "<>";
				case GE:
					return ">=";
				case GT:
					return ">";
				case LE:
					return "<=";
				case LT:
					return "<";
				default:
					return null;
				
			}
		}
		else if(condition instanceof UserCondition)
		{
			// The user-less creator or assignee condition from toTypedCondition compares the
			// column with -1.
			if(condition.getValue() == null)
			{
				return " = -1 ";
			}
			UserCondition cond = (UserCondition)condition;
			User user = cond.getValue();
			// The name is used only by the LIKE subqueries; IS and IS_NOT compare by ID. For
			// example, a user named O'Neil with CONTAINS gives " in (select id_c from user_t where
			// name_c like '%O''Neil%')".
			String userName = escapeSqlLiteral(user.getName());
			Comparator comp = cond.getComparator();
			switch(comp)
			{
				case IS:
					return "=" + user.getId();
				case IS_NOT:
					return "<> " + user.getId();
				case CONTAINS:
					return " in " 
							+ "(select id_c from user_t where name_c " 
							+ "like '%" + userName + "%'" + ")";
				case STARTS_WITH:
					return " in "  
							+ "(select id_c from user_t where name_c " 
							+ "like '" + userName + "%'" + ")";
				case ENDS_WITH:
					return " in " 
							+ "(select id_c from user_t where name_c "  
							+ "like '%" + userName + "'" + ")";
				default:
					return null;
			}
		}
		else if(condition instanceof GroupCondition)
		{
			GroupCondition cond = (GroupCondition)condition;
			Comparator comp = cond.getComparator();
			switch(comp)
			{
				case IS:
					return "=";
				case IS_NOT:
					return "<>";
				default:
					return null;
			}
		}
		else if(condition instanceof StringCondition)
		{
			StringCondition cond = (StringCondition)condition;
			Comparator comp = cond.getComparator();
			String value = cond.getValue();
			if(value == null)
				value = "";
			// Uppercased to match UPPER(t.SUBJECT_C) in the subject predicate, then quote-escaped.
			// For example, "ab'c" with CONTAINS yields like '%AB''C%', and a null value with
			// CONTAINS yields like '%%'.
			value = escapeSqlLiteral(value.toUpperCase());
			switch(comp)
			{
				case IS:
					return "= '" + value + "'";
				case IS_NOT:
					return "<> '" + value + "'";
				case CONTAINS:
					return "like '%" + value + "%'";
				case STARTS_WITH:
					return "like '" + value + "%'";
				case ENDS_WITH:
					return "like '%" + value + "'";
				case DOES_NOT_CONTAINS:
					return "not like '%" + value + "%'";
				default:
					return null;
			}
		}
		else if(condition instanceof NumberCondition)
		{
			NumberCondition cond = (NumberCondition)condition;
			Comparator comp = cond.getComparator();
			switch(comp)
			{
				case IS:
					return "= ";
				case IS_NOT:
					return "<>";
				case GE:
					return ">=";
				case GT:
					return ">";
				case LE:
					return "<=";
				case LT:
					return "<";
				default:
					return null;
				
			}
		}
		return null;
	}
	
	
	/**
	 * Builds the condition fragments into whereClause (and any joins into joinClause) and returns
	 * the values for the "?" placeholders, keyed from 1 in the order they appear in the final
	 * statement, where joinClause comes before whereClause: those of joinClause come first.
	 */
	Map<Integer, Object> adjustSearchSql(TicketSearchCondition tsc, StringBuilder joinClause,
			StringBuilder whereClause, User user)
	{
		// Keys start at 1. paramIndex counts every placeholder numbered so far, joinParamCount
		// those in joinClause, and labelJoins numbers the label aliases.
		Map<Integer, Object> sqlParams = new HashMap<Integer, Object>();
		int paramIndex = 0;
		int joinParamCount = 0;
		int labelJoins = 0;
		// With no conditions, both builders stay untouched and the map is empty.
		if(tsc == null || tsc.getConditions() == null || tsc.getConditions().size() == 0)
			return sqlParams;
		
		List<Condition> conditions = tsc.getConditions();
		
		
		StringBuilder sb = new StringBuilder();
		String criteria = "";
		// Every fragment begins with this separator; the leading one is stripped after the loop.
		switch(tsc.getCriteria())
		{
			case AND:
				criteria = " AND ";
				break;
			case OR:
				criteria = " OR ";
				break;
			default:
				break;
		}
		for (Condition condition : conditions)
		{
			// Properties not listed below add nothing to either clause.
			switch(condition.getProperty())
			{
				case SUBJECT:
					sb.append(criteria).append(" (UPPER(t.SUBJECT_C) ").append(toSqlOperator(condition));
					String value = String.valueOf(condition.getValue());
					// A purely numeric subject also matches a ticket ID. For example, "123" with
					// CONTAINS gives " (UPPER(t.SUBJECT_C) like '%123%' OR t.id_c=123) ". The
					// regex lets only digits reach the raw append.
					if(value.matches("^\\d+$"))
						sb.append(" OR t.id_c=").append(value);
					sb.append(") ");
					break;
				case CREATOR:
					// The creator test is paired with this customer's ID inside one parenthesised
					// predicate.
					sb.append(criteria).append(" (t.USER_id_C ").append(toSqlOperator(condition))
						.append(" AND t.CUSTOMER_ID_C=").append(getCustomerID()).append(") ");
					break;
				
				case GROUP:
					// The value may be a Group or a Long; any other type fails the cast. An ID of
					// zero or less drops the condition entirely.
					long v = -1;
					if(condition.getValue() instanceof Group)
						v = ((Group)condition.getValue()).getID();
					else
						v = (Long)condition.getValue();
					if(v > 0)
					{
						sb.append(criteria).append(" t.group_id_c").append(toSqlOperator(condition))
							.append(v).append(" ");
					}
					break;
					
				case CATEGORY:
					// A numeric ID always compares with "=" whatever the comparator, while a
					// category object honours IS_NOT. In both branches, ID -100 becomes a test for
					// a category ID of zero or less.
					if(condition.getValue() instanceof Number)
					{
						long categoryID = (Long)condition.getValue();
						if(categoryID == -100)
						{
							sb.append(criteria).append("t.CATEGORY_ID_C<=0 ");
						}
						else
						{
							sb.append(criteria).append("t.CATEGORY_ID_C=").append(condition.getValue()).append(" ");
						}
					}
					else if(condition.getValue() instanceof TicketCategoryBase)
					{
						long categoryID = ((TicketCategoryBase)condition.getValue()).getID();
						if(categoryID == -100)
						{
							sb.append(criteria).append(" t.CATEGORY_ID_C<=0 ");
						}
						else
						{
							String comp = condition.getComparator() == Condition.Comparator.IS_NOT ? "<>" : "=";
							sb.append(criteria).append(" t.CATEGORY_ID_C")
							.append(comp).append(categoryID).append(" ");
						}
					}
					break;
				case SUB_CATEGORY:
					TicketCategoryBase subCategory = null;
					if(condition.getValue() instanceof TicketCategorySet)
					{
						subCategory = ((TicketCategorySet)condition.getValue())
							.getTicketSubCategory();
					}
					else
					{
						subCategory = (TicketCategoryBase)condition.getValue();
					}
					// Only IS_NOT yields "<>"; every other comparator compares for equality.
					String comp = condition.getComparator() == Condition.Comparator.IS_NOT ? "<>" : "=";
					sb.append(criteria).append(" t.SUB_CATEGORY_ID_C").append(comp)
						.append(subCategory.getID()).append(" ");
					break;
				case PRIORITY:
					sb.append(criteria).append(" t.PRIORITY_C ").append(toSqlOperator(condition)).append(" ")
						.append(toSqlNumber(condition.getValue()));
					break;
				case STATUS:
					// Adds nothing to the where buffer. The join keeps this customer's tickets
					// whose latest history entry touching STATUS sets the given status and falls
					// inside the day's bounds.
					if(condition instanceof HistoryStatusCondition)
					{
						
						joinClause.append(" INNER JOIN (");
						joinClause.append("SELECT DISTINCT(t.ID_C) FROM fm_ticket t INNER JOIN (");
						joinClause.append("SELECT hh.TICKET_ID_C, hh.DATE_C, hh.STATUS_C FROM fm_ticket_history hh INNER JOIN (");
						joinClause.append("SELECT h.TICKET_ID_C, MAX(h.DATE_C) AS MD FROM fm_ticket_history h ");
						joinClause.append("INNER JOIN fm_ticket_history_item hi ON hi.HISTORY_ID_C=h.ID_C WHERE hi.PROPERTY_C=")
							.append(Ticket.Property.STATUS.getID());
						joinClause.append(" GROUP BY h.TICKET_ID_C" );
						joinClause.append(") FM ON (hh.DATE_C=FM.MD AND FM.TICKET_ID_C=hh.TICKET_ID_C ) ");
						joinClause.append(" WHERE hh.STATUS_C=").append(
								((HistoryStatusCondition)condition).getStatus());
						
						
						joinClause.append(") FMM ON t.ID_C=FMM.TICKET_ID_C ");
						joinClause.append("WHERE t.CUSTOMER_ID_C=").append(getCustomerID());
						joinClause.append(" AND FMM.DATE_C ").append("< ? ");
						joinClause.append(" AND FMM.DATE_C ").append(">= ? ");
						joinClause.append(") tmp ON t.ID_C=tmp.ID_C ");
						
						
						// These two come before the where values in the statement, so those numbered so
						// far move up by two.
						for(int i = paramIndex; i > joinParamCount; i--)
							sqlParams.put(i + 2, sqlParams.get(i));
						paramIndex += 2;
						
						long dateValue = ((HistoryStatusCondition)condition).getValue();
						Date date = new Date(dateValue);
						Calendar c = Calendar.getInstance();
						//upper bound: start of the following day
						c.setTime(date);
						// For 10 March at 14:30 this gives 11 March 00:00:00. On the last day of
						// the year, the lenient default Calendar carries over into the next
						// January.
						c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR) + 1);
						c.set(Calendar.HOUR_OF_DAY, 0);
						c.set(Calendar.MINUTE, 0);
						c.set(Calendar.SECOND, 0);
						// The upper bound is numbered first because "< ?" precedes ">= ?" in the
						// join text.
						sqlParams.put(++joinParamCount, new Timestamp(c.getTime().getTime()));
						
						c.setTime(date);
						//lower bound: start of the given day
						c.set(Calendar.HOUR_OF_DAY, 0);
						c.set(Calendar.MINUTE, 0);
						c.set(Calendar.SECOND, 0);
						sqlParams.put(++joinParamCount, new Timestamp(c.getTime().getTime()));
					}
					else
					{
						// The condition is retyped again so that a TicketStatus value is rendered
						// as its numeric ID.
						sb.append(criteria).append(" t.STATUS_C ").append(toSqlOperator(condition)).append(" ")
							.append(toSqlNumber(toTypedCondition(condition).getValue()));
					}
					break;
				case REQUEST_TYPE:
					// Accepts a numeric ID or a TicketType's ID; any other value type adds no
					// predicate.
					if(condition.getValue() instanceof Number)
					{
						sb.append(criteria).append(" t.TYPE_C ").append(toSqlOperator(condition)).append(" ")
							.append(condition.getValue());
					}
					else if(condition.getValue() instanceof TicketType)
					{
						sb.append(criteria).append(" t.TYPE_C ").append(toSqlOperator(condition)).append(" ")
							.append(((TicketType)condition.getValue()).getID());
					}
					break;
				case ASSIGNED_TO:
					// The user condition's operator text already contains its operand, so nothing
					// else is appended.
					sb.append(criteria).append(" t.ASSIGN_TO_C ").append(toSqlOperator(condition));
					break;

				case CREATE_DATE:
					if(condition instanceof HistoryStatusCondition)
					{
						// Uses the same one-day window as the status join, [start of day, start of
						// next day), but numbered as where parameters in placeholder order.
						sb.append(criteria).append(" (t.CREATE_DATE_C < ?  AND t.CREATE_DATE_C >= ?) ");
						
						long dateValue = ((HistoryStatusCondition)condition).getValue();
						Date date = new Date(dateValue);
						Calendar c = Calendar.getInstance();
						//upper bound: start of the following day
						c.setTime(date);
						c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR) + 1);
						c.set(Calendar.HOUR_OF_DAY, 0);
						c.set(Calendar.MINUTE, 0);
						c.set(Calendar.SECOND, 0);
						sqlParams.put(++paramIndex, new Timestamp(c.getTime().getTime()));
						
						c.setTime(date);
						//lower bound: start of the given day
						c.set(Calendar.HOUR_OF_DAY, 0);
						c.set(Calendar.MINUTE, 0);
						c.set(Calendar.SECOND, 0);
						sqlParams.put(++paramIndex, new Timestamp(c.getTime().getTime()));
					}
					else if(condition.getComparator() == Condition.Comparator.IS)
					{
						// IS ignores the condition's value and matches tickets created on the
						// current database date.
						sb.append(criteria).append(" cast(t.CREATE_DATE_C as date)").append("=")
							.append("cast(current_date as date) ");
					}
					else
					{
						sb.append(criteria).append(" t.CREATE_DATE_C ").append(toSqlOperator(condition)).append(" ? ");
						
						// Other comparators bind the value as epoch milliseconds; it must be a
						// Long or the cast fails.
						sqlParams.put(++paramIndex, new Timestamp((Long)condition.getValue()));
					}
					break;
				case DUE_DATE:
					if(condition instanceof HistoryStatusCondition)
					{
						// The window runs from the start of the previous day up to the start of
						// the given day. For example, 10 March 09:00 gives [9 March 00:00, 10
						// March 00:00). Rows with status 3 or 2 are excluded.
						sb.append(criteria).append(" (t.DUE_DATE_C < ? AND t.DUE_DATE_C >= ? ");
						sb.append(" AND (t.STATUS_C<>").append(3).append(
								" AND t.STATUS_C<>").append(2).append(")) ");
						
						long dateValue = ((HistoryStatusCondition)condition).getValue();
						Date date = new Date(dateValue);
						Calendar c = Calendar.getInstance();
						//upper bound: start of the given day
						c.setTime(date);
						c.set(Calendar.HOUR_OF_DAY, 0);
						c.set(Calendar.MINUTE, 0);
						c.set(Calendar.SECOND, 0);
						sqlParams.put(++paramIndex, new Timestamp(c.getTime().getTime()));
						
						c.setTime(date);
						//lower bound: start of the previous day
						c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR) - 1);
						c.set(Calendar.HOUR_OF_DAY, 0);
						c.set(Calendar.MINUTE, 0);
						c.set(Calendar.SECOND, 0);
						sqlParams.put(++paramIndex, new Timestamp(c.getTime().getTime()));
					}
					else if(condition.getComparator() == Condition.Comparator.IS)
					{
						// As with the creation date, IS compares only the date part with today's
						// date and ignores the value.
						sb.append(criteria).append(" cast(t.DUE_DATE_C as date)").append("=")
							.append(" cast(current_date as date) ");
					}
					else
					{
						sb.append(criteria).append(" t.DUE_DATE_C ").append(toSqlOperator(condition)).append(" ? ");
						
						sqlParams.put(++paramIndex, new Timestamp((Long)condition.getValue()));
					}
					break;
				case MARK:
					sb.append(criteria).append(" t.MARK_C ").append(toSqlOperator(condition)).append(" ")
						.append(toSqlNumber(condition.getValue()));
					break;
				case LABEL:
					// Each ticket row is repeated once per matching label row. Each label condition
					// joins the labels under its own alias.
					String label = "tl" + (++labelJoins);
					joinClause.append(" INNER JOIN fm_ticket_label ").append(label).append(" ON t.ID_C=").append(label).append(".TICKET_ID_C ");
					// With IS and value 5, this appends " tl1.LABEL_ID_C= 5 ", and a second label
					// condition would use tl2.
					sb.append(criteria).append(" ").append(label).append(".LABEL_ID_C").append(toSqlOperator(condition)).append(toSqlNumber(condition.getValue())).append(" ");
					break;
				default:
			}
		}
		
		String where = sb.toString();
		// Strips the first separator, so " AND  t.PRIORITY_C ..." starts at the column, then
		// appends the whole group wrapped in " and (...)" to the caller's clause. When no
		// condition produced a fragment, for example only a status-history or a non-positive
		// group, whereClause is left unchanged.
		if(where != null && where.length() > criteria.length())
		{
			where = where.substring(criteria.length());
			whereClause.append(" and (").append(where).append(") ");
		}
		return sqlParams;
		
	}
}
