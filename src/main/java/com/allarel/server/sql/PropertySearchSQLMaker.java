/*
 * Lists one customer's devices that satisfy every property condition. A condition is met either by
 * a device property or by a property of one of the device's components. createSQL appends one AND
 * block per condition, holding two EXISTS subqueries that each take a name and a value
 * placeholder. fillQueryStatement binds the customer ID first, then the name and value twice per
 * condition, in list order. Paging comes from the shared SQL dialect, and the count statement
 * wraps the unpaged query.
 */
package com.allarel.server.sql;

import com.common.server.SQL;
import com.allarel.web.client.search.PropertySearchCondition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PropertySearchSQLMaker extends SearchSQLMaker {

	private List<PropertySearchCondition> _conditionList = new ArrayList<PropertySearchCondition>();
	private long _customerID;
	
	public PropertySearchSQLMaker(List<PropertySearchCondition> conditionList, long customerID)
	{
		_conditionList = conditionList;
		_customerID = customerID;
	}
	
	private String createSQL()
	{
		StringBuffer SQL = new StringBuffer()
		.append("select d.device_id_c, d.name_c, d.manufacturer_c,d.type_c AS dType, dt.type_c, d.manual_c ")
		.append(" from device_t d, device_type_t dt where d.type_c = dt.code_c  AND ")
		.append(" d.customer_id_c = ? ");
		// Conditions are ANDed together. With an empty list only the customer filter applies.
		for(PropertySearchCondition detail : _conditionList) {
			SQL.append(makeDetailSQL(detail));
		}
		
		return SQL.toString();
	}
	
	@Override
	public String getSQL()
	{
		String sql = createSQL();
		
		if(_offset != null && _limit != null) {
			sql = SQL.getInstance().getPagingSQL(sql,_offset,_limit);
		}
		
		return sql;
	}
	
	
	private boolean isAmbiguousOperation(String operation)
	{		
		return operation.indexOf("like") > -1 ;
		
	}
	
	private boolean isNeedIgnoreCase(String operation)
	{			
		return operation.equals("compare_not_contains")
				|| operation.equals("compare_contains");
		
	}

	/**
	 * Produces "and ( exists(device property) or exists(component property) )" with placeholders
	 * in the order name, value, name, value. Contains operations compare UPPER(value).
	 */
	private String makeDetailSQL(PropertySearchCondition condition) {
		StringBuffer SQL = new StringBuffer();
		SQL.append(" and ( exists( ");
		SQL.append(" select dp2.device_id_c from device_property_t dp2 where dp2.device_id_c = d.device_id_c and dp2.name_c = ? and ( ");
		
	
		String op;
		String column = " dp2.value_c ";
		op = convertToSQLOperationByFieldSearchConditionOperation(condition.getOperation());
		if(isNeedIgnoreCase(condition.getOperation())) {
			SQL.append(" UPPER( ").append(column).append(" )").append(op).append(" ? ");
		} else {
			SQL.append(column).append(op).append(" ? ");
		}	
		
		// Negated operators also match a NULL value, in both subqueries.
		if(op.indexOf("not") > -1 || op.indexOf("!=") > -1) {
			SQL.append(" or ").append(column).append(" is null ");
		}
		SQL.append(" ) ) ");
	
		SQL.append(" or exists ( ")
		.append(" select cp.component_id_c from component_property_t cp, component_t c where cp.component_id_c = c.component_id_c and c.device_id_c = d.device_id_c ")
		.append(" and cp.name_c = ? and ( ");
	
		column = "cp.value_c";
		if(isNeedIgnoreCase(condition.getOperation())) {
			SQL.append(" UPPER( ").append(column).append(" )").append(op).append(" ? ");
		} else {
			SQL.append(column).append(op).append(" ? ");
		}	
		
		if(op.indexOf("not") > -1 || op.indexOf("!=") > -1) {
			SQL.append(" or ").append(column).append(" is null ");
		}
		SQL.append(" ) ) ");
		
		SQL.append(" )");
		
		return SQL.toString();
	}
	
	/**
	 * Covers fewer names than the advanced search. Date, range and between names reach
	 * toSQLOperator, which accepts only raw operators and otherwise throws
	 * IllegalArgumentException.
	 */
	private String convertToSQLOperationByFieldSearchConditionOperation(String operation) {
    	String op = "";
    	if("compare_in".equals(operation) || "compare_equals".equals(operation) || "compare_equal".equals(operation)) {
			op = " =";
		} else if("compare_contains".equals(operation)) {
			op = " like";
		} else if("compare_not_contains".equals(operation)) {
			op = " not like ";
		} else if("compare_not_equals".equals(operation) || "compare_not_equal".equals(operation)) {
			op = " !=";
		} else {
			op = toSQLOperator(operation);
		}       	
		return op;
    }
	
	private String toSQLOperator(String operation) {
		String trimmed = operation == null ? "" : operation.trim();
		// between is absent here, which fits makeDetailSQL writing a single value placeholder.
		String[] operators = {"=", "!=", "<>", ">", ">=", "<", "<=", "like", "not like"};
		for (String operator : operators) {
			if (operator.equalsIgnoreCase(trimmed)) {
				return " " + trimmed;
			}
		}
		throw new IllegalArgumentException("Unsupported search operation: " + operation);
	}
	
	private void fillQueryStatement(PreparedStatement ps) throws SQLException
	{
		if(ps == null)
			return;
		int i = 1;
		fillQueryStatementByCompareValue(ps,i,_customerID,false,false);					
		// Two calls per condition, one for each EXISTS block. With two conditions the customer
		// takes 1, the first condition 2–5 and the second 6–9.
		for(PropertySearchCondition c : _conditionList) {
			i += fillStatementByPropertySearchCondition(ps,i,c);
			i += fillStatementByPropertySearchCondition(ps,i,c);
		}
	}
	
	/**
	 * Returns the number of parameters bound (0 to 2), which the caller adds to its index.
	 */
	private int fillStatementByPropertySearchCondition(PreparedStatement ps,int i,PropertySearchCondition c) throws SQLException
	{
		int count = 0;
		if(c.getPropertyName() != null) {
			fillQueryStatementByCompareValue(ps,++i,c.getPropertyName(),false,false);
			++count;
		} 
		boolean ignoreCase = isNeedIgnoreCase(c.getOperation());
		boolean ambiguous = isAmbiguousOperation(convertToSQLOperationByFieldSearchConditionOperation(c.getOperation()));
		if(c.getSearchValue() != null) {
			fillQueryStatementByCompareValue(ps,++i,c.getSearchValue(),ignoreCase,ambiguous);
			++count;
		}
			
		return count;
	}
	
	@Override
	public PreparedStatement getQueryStatement(Connection conn) throws SQLException
	{
		PreparedStatement ps = conn.prepareStatement(getSQL());
		fillQueryStatement(ps);
		return ps;
	}
	
	@Override
	public PreparedStatement getRecordsTotalStatement(Connection conn) throws SQLException
	{
		PreparedStatement ps = conn.prepareStatement("select count(*) from ( " + createSQL() + ") t");
		fillQueryStatement(ps);
		return ps;
	}
}
