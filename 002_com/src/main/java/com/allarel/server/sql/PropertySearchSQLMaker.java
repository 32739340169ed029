package com.allarel.server.sql;

import com.common.server.SQL;
import com.allarel.web.client.search.PropertySearchCondition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Searches devices for a customer where every property condition matches, either on the device
 * itself or on one of its components.
 */
public class PropertySearchSQLMaker extends SearchSQLMaker{

	private static final Set<String> SQL_OPERATORS = new HashSet<String>(Arrays.asList(
			"=", "!=", ">", ">=", "<", "<=", "like", "not like", "between")); //$NON-NLS-1$
	private List<PropertySearchCondition> _conditionList = new ArrayList<PropertySearchCondition>();		
	private long _customerID;
	public PropertySearchSQLMaker( List<PropertySearchCondition> propertySearchConditionList, long customerID ) {
		_conditionList = propertySearchConditionList;
		_customerID = customerID;
	}

	private String buildSearchSQL() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("select d.device_id_c, d.name_c, d.manufacturer_c,d.type_c AS dType, dt.type_c, d.manual_c ")
			.append(" from device_t d, device_type_t dt where d.type_c = dt.code_c  AND ")
			.append(" d.customer_id_c = ? ");
		
		for(PropertySearchCondition condition : _conditionList) {
			buffer.append(buildConditionSQL(condition));
		}		
		return buffer.toString();
	}
	
	
	
	@Override
	public String getSQL(){
		String sql = buildSearchSQL();
		if(_offset != null && _limit != null) {
			sql = SQL.getInstance().getPagingSQL(sql, _offset.intValue(), _limit.intValue());
		}
		return sql;
	}
	
	private boolean isLikeOperation( String op ) {
		return op.indexOf("like") > -1;
	}

	private boolean isContainsOperation( String op ) {
		return op.equals("compare_not_contains") || op.equals("compare_contains") ;
	}

	
	/**
	 * Adds "and (exists device property or exists component property)". Each condition has four
	 * placeholders: name and value for device_property_t, then the same for component_property_t.
	 */
	private String buildConditionSQL( PropertySearchCondition condition ) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(" and ( exists( "); //$NON-NLS-1$
		// Correlated on d.device_id_c, so each device of the outer query is tested on its own.
		buffer.append(" select dp2.device_id_c from device_property_t dp2 where dp2.device_id_c = d.device_id_c and dp2.name_c = ? and ");  //$NON-NLS-1$
		String sqlOp = toSqlOperator(condition.getOperation());
        String column = " dp2.value_c ";
		if(isContainsOperation(condition.getOperation()))
			buffer.append(" UPPER( ").append(column).append(" )").append(sqlOp).append(" ? "); //$NON-NLS-1$ //$NON-NLS-2$
		else buffer.append(column).append(sqlOp).append(" ? ");
		if ( sqlOp.indexOf("not") > -1 || sqlOp.indexOf("!=") > -1) //$NON-NLS-1$
				buffer.append(" or ").append(column).append(" is null ");
		buffer.append(" ) ");
		
		buffer.append(" or exists ( ");
        buffer.append(" select cp.component_id_c from component_property_t cp, component_t c where cp.component_id_c = c.component_id_c and c.device_id_c = d.device_id_c ")
                .append(" and cp.name_c = ? and ");
        column = "cp.value_c";
        if(isContainsOperation(condition.getOperation()))
        	buffer.append(" UPPER( ").append(column).append(" )").append(sqlOp).append(" ? "); //$NON-NLS-1$ //$NON-NLS-2$
		else buffer.append(column).append(sqlOp).append(" ? ");
        if ( sqlOp.indexOf("not") > -1 || sqlOp.indexOf("!=") > -1) //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
        	buffer.append(" or ").append(column).append(" is null ");
        buffer.append(" ) ");
		buffer.append(" )");
		return buffer.toString();
	}
	
	/**
	 * Maps fewer names than the advanced search: only equals, contains and not-equals forms.
	 * Anything else must be a raw operator from SQL_OPERATORS, or it throws
	 * IllegalArgumentException.
	 */
	private String toSqlOperator( String op ) {
		if ( "compare_in".equals( op ) || "compare_equals".equals( op ) || "compare_equal".equals( op ) )
			return " =";
		else if ( "compare_contains".equals( op ) ) //$NON-NLS-1$
			return " like";
		else if ( "compare_not_contains".equals( op ) )
			return " not like ";
		else if ( "compare_not_equals".equals( op ) || "compare_not_equal".equals( op ) )
			return " !=";
		if ( op != null && SQL_OPERATORS.contains( op.trim().toLowerCase() ) )
			return " " + op;
		throw new IllegalArgumentException("Unsupported operation: " + op); //$NON-NLS-1$
	}
	
	/**
	 * 每个条件分别为设备属性子查询和组件属性子查询设置一次参数
	 */
	private void setParameters( PreparedStatement pstmt ) throws SQLException {
		// Customer id is parameter 1. Each condition binds twice in the same order, e.g. two
		// conditions with name and value use slots 2 to 9.
		int index = 1;
		if(pstmt == null) {
			return;
		}
		setParameter(pstmt, index, _customerID, false, false);
		for(PropertySearchCondition condition : _conditionList) {
			index += setConditionParameter(pstmt, index, condition);
			index += setConditionParameter( pstmt, index, condition);
		}		
	}
	
	/**
	 * A null name or value is neither bound nor counted, and the returned count advances the
	 * caller's index.
	 */
	private int setConditionParameter( PreparedStatement pstmt, int index, PropertySearchCondition condition) throws SQLException {
		int parameterCount = 0;
		if(condition.getPropertyName() != null) {
			index += 1;
			setParameter(pstmt, index, condition.getPropertyName(), false, false);
			parameterCount += 1;
		}
		boolean isUpperCase = isContainsOperation(condition.getOperation());
		boolean isSQLCompareOpLike = isLikeOperation(toSqlOperator(condition.getOperation()));
		if(condition.getSearchValue() != null) {
			index += 1;
			setParameter(pstmt, index, condition.getSearchValue(), isUpperCase, isSQLCompareOpLike);
			parameterCount += 1;
		}
		return parameterCount;
	}

	
	@Override
	public PreparedStatement getQueryStatement(Connection connection)
			throws SQLException {
		PreparedStatement state = connection.prepareStatement( getSQL() );
		setParameters( state );
		return state;
	}
	@Override
	public PreparedStatement getRecordsTotalStatement(Connection connection)
			throws SQLException {
		// Counts over the unpaged query with the same parameters.
		PreparedStatement stmt = connection.prepareStatement("select count(*) from ( " + buildSearchSQL() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		setParameters( stmt );
		return stmt;
	}

}
