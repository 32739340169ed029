package com.fentenia.server;

import static org.junit.Assert.assertEquals;

import com.fentenia.data.Condition;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketRuleCondition;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The search condition types as TicketSearcher turns them into SQL.
 */
public class TicketSearchConditionTest {

	private static TicketRuleCondition ruleCondition(Ticket.Property property, Serializable value) {
		TicketRuleCondition c = new TicketRuleCondition();
		c.setProperty(property);
		c.setValue(value);
		return c;
	}

	private static String where(TicketSearchCondition tsc) {
		StringBuilder where = new StringBuilder();
		new TicketSearcher(1).adjustSearchSql(tsc, new StringBuilder(), where, null);
		return where.toString();
	}

	@Test
	public void conditionsOfANewSearchAreJoinedByAnd() {
		// as DashboardDao.getTicketPeriodChartData builds it: conditions only, no criteria
		List<Condition> conditions = new ArrayList<Condition>();
		TicketStatus status = new TicketStatus();
		status.setID(2L);
		conditions.add(ruleCondition(Ticket.Property.STATUS, status));
		conditions.add(ruleCondition(Ticket.Property.PRIORITY, Integer.valueOf(3)));
		TicketSearchCondition tsc = new TicketSearchCondition();
		tsc.setConditions(conditions);
		assertEquals(" and ( t.STATUS_C =  2 AND  t.PRIORITY_C =  3) ", where(tsc));

		tsc.setCriteria(TicketSearchCondition.Criteria.OR);
		assertEquals(" and ( t.STATUS_C =  2 OR  t.PRIORITY_C =  3) ", where(tsc));
	}

	@Test
	public void ruleConditionOnAUserComparesTheUserId() {
		User tech = new User();
		tech.setId(77);
		tech.setName("tech");
		TicketRuleCondition c = ruleCondition(Ticket.Property.ASSIGNED_TO, tech);
		c.setComparator(Condition.Comparator.IS_NOT);
		List<Condition> conditions = new ArrayList<Condition>();
		conditions.add(c);
		TicketSearchCondition tsc = new TicketSearchCondition();
		tsc.setConditions(conditions);
		assertEquals(" and ( t.ASSIGN_TO_C <> 77) ", where(tsc));
	}
}
