package com.allarel.server.sql;

import com.common.server.SQL;
import com.allarel.server.DBConstruction;
import com.allarel.server.TableObject;
import com.allarel.web.client.search.AdvanceSearchCondition;
import com.allarel.web.client.search.FieldSearchCondition;
import com.allarel.web.client.search.ModuleSearchCondition;
import com.allarel.web.client.search.PropertySearchCondition;
import com.allarel.web.client.search.TableColumnObject;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Builds the advanced device search: an outer query over device_t, narrowed by one IN subquery per
 * module condition and per property condition, all joined with AND.
 */
public class AdvanceSearchSQLMaker extends SearchSQLMaker{
	static Log _logger = LogFactory.getLog(AdvanceSearchSQLMaker.class);
	/**
	 * Raw operators accepted as they are when no compare_* name matches; the lookup trims and
	 * lowercases first.
	 */
	private static final Set<String> SQL_OPERATORS = new HashSet<String>(Arrays.asList(
			"=", "!=", ">", ">=", "<", "<=", "like", "not like", "between")); //$NON-NLS-1$
	private AdvanceSearchCondition _advanceSearchCondition;
	private long _customID;

	public AdvanceSearchSQLMaker( AdvanceSearchCondition advancdSearchCondition, long customID ) {
		_advanceSearchCondition = advancdSearchCondition;
		_customID = customID;
	}
	
	/**
	 * A substring test, so both " like" and " not like " count.
	 */
	private boolean isLikeOperation( String op ) {
		return op.indexOf("like") > -1;
	}

	/**
	 * These two compare case-insensitively: callers wrap the column in UPPER() and pass true as
	 * the upper-case flag to setParameter.
	 */
	private boolean isContainsOperation( String op ) {
		return op.equals("compare_not_contains") || op.equals("compare_contains") ;
	}

	
	/**
	 * Maps a compare_* name to SQL with a leading space, so it can follow a column name directly.
	 * Example: "compare_contains" becomes " like".
	 */
	private String toSqlOperator( String op ) {
		if ( "compare_in".equals( op ) || "compare_equals".equals( op ) || "compare_equal".equals( op ) ) //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
			return " =";
		else if ( "compare_contains".equals( op )  ) //$NON-NLS-1$
			return " like"; //$NON-NLS-1$
		else if ( "compare_not_contains".equals( op ) )
			return " not like "; //$NON-NLS-1$
		else if ( "compare_not_equals".equals( op ) || "compare_not_equal".equals( op ) )
			return " !=";
		else if ( "compare_after".equals( op ) ||"compare_big_than".equals( op ) ) //$NON-NLS-1$//$NON-NLS-2$
			return " >";
		else if ( "compare_big_or_equal".equals( op ) ) //$NON-NLS-1$
			return " >="; //$NON-NLS-1$
		else if ( "compare_before".equals( op ) ||"compare_small_than".equalsIgnoreCase( op )  ) //$NON-NLS-1$//$NON-NLS-2$
			return " <";
		else if ( "compare_small_or_equal".equalsIgnoreCase( op )  ) //$NON-NLS-1$
			return " <=";
		else if ( "compare_between".equalsIgnoreCase( op ) ) //$NON-NLS-1$
			return " between";
		// The caller's text is appended, not the lowercased form used for the check. Null or
		// unknown operations throw IllegalArgumentException.
		if ( op != null && SQL_OPERATORS.contains( op.trim().toLowerCase() ) )
			return " " + op;
		throw new IllegalArgumentException("Unsupported operation: " + op); //$NON-NLS-1$
	}
	
	/**
	 * "between" needs two placeholders. A negated operator adds "or column is null" so rows with
	 * no value also match, since a comparison with NULL is never true. Example: " !=" on
	 * computer.NAME_C gives "? or computer.NAME_C is null ".
	 */
	private String buildValuePlaceholder(String columnName, String sqlOp) {
		StringBuffer buffer = new StringBuffer();
		if("between".equalsIgnoreCase(sqlOp.trim())){
			buffer.append("? and ?");
		}else{
			buffer.append("?");
			if ( sqlOp.indexOf("not") > -1 || sqlOp.indexOf("!=") > -1){ //$NON-NLS-1$
				buffer.append(" or ").append(columnName) //$NON-NLS-1$
					.append(" is null "); //$NON-NLS-1$
			}
		}
		
		return buffer.toString();
	}
	
	@Override
	public String getSQL(){
		String sql = getBaseSQL();
		// Paging is applied only when both offset and limit are set.
		if(_offset != null && _limit != null) {
			sql = SQL.getInstance().getPagingSQL(sql, _offset.intValue(), _limit.intValue());
		}
		return sql;
	}

	private String getBaseSQL() {
		return buildBaseSQL();
	}
	
	/**
	 * The customer id in the outer WHERE is a placeholder bound as parameter 1. Customer ids
	 * inside subqueries are inlined as long literals and take no parameter slot.
	 */
	private String buildBaseSQL() {
		StringBuilder sb = new StringBuilder();
		StringBuilder propertyCondition = new StringBuilder();
		
		sb.append("SELECT DISTINCT device.*, dt.TYPE_C AS typename FROM device_t device "); //$NON-NLS-1$
		sb.append("INNER JOIN device_type_t dt ON device.TYPE_C=dt.CODE_C ");
		
		List<ModuleSearchCondition> moduleConditonList = _advanceSearchCondition.getModuleSearchConditions();
		if(moduleConditonList != null && !moduleConditonList.isEmpty()) {
			TableObject deviceTable =  DBConstruction.getInstance().getTableConstruction().get("device"); //$NON-NLS-1$
			TableObject componentTable =  DBConstruction.getInstance().getTableConstruction().get("component"); //$NON-NLS-1$
			boolean isComputerModule = false;
			boolean isSearchAreaSingleComputerModule = false;
			for(ModuleSearchCondition moduleCondition : moduleConditonList) {
				TableObject mTableObj =  DBConstruction.getInstance().getTableConstruction().get(moduleCondition.getModuleName());
				String mTableN = mTableObj.getTableName().toLowerCase();
				StringBuilder tmpCondition = new StringBuilder();
				LinkedHashSet<FieldSearchCondition> fieldConditionList = moduleCondition.getFieldSearchConditions();
				// A module whose name equals the search style, ignoring case, is searched through
				// computer_t instead of component_t.
				isComputerModule = _advanceSearchCondition.getSearchStyle().equalsIgnoreCase(moduleCondition.getModuleName());
				if(isComputerModule) {
					//搜索范围为单模块，并且有属性条件落在此单模块中
					if(hasMatchingColumn(moduleCondition)) {
						isSearchAreaSingleComputerModule = true;
						tmpCondition.append("SELECT device.device_id_c FROM device_t device "); //$NON-NLS-1$
						tmpCondition.append("INNER JOIN computer_t computer ON device.device_id_c=computer.device_id_c "); //$NON-NLS-1$
						tmpCondition.append("WHERE device.CUSTOMER_ID_C=").append(_customID).append(" AND "); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}else{
					isSearchAreaSingleComputerModule = false;	
					tmpCondition.append("SELECT device.device_id_c FROM device_t device "); //$NON-NLS-1$
					tmpCondition.append("INNER JOIN component_t component ON device.device_id_c=component.device_id_c "); //$NON-NLS-1$
					tmpCondition.append("INNER JOIN ").append(mTableN).append(" ON component.COMPONENT_ID_C=").append(mTableN).append(". COMPONENT_ID_C "); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
					tmpCondition.append("WHERE device.CUSTOMER_ID_C=").append(_customID).append(" AND "); //$NON-NLS-1$ //$NON-NLS-2$
								
				}
					
				if(fieldConditionList != null && !fieldConditionList.isEmpty()) {
					for(FieldSearchCondition fieldCondition : fieldConditionList) {
						String tmpTableN = mTableN;
						String fInternalName = fieldCondition.getFieldName();
						String tmpColumnN = null;
						String sqlOp = fieldCondition.getOperation();
					
						// Fields of the search-style module resolve against device_t first, and
						// otherwise use the "computer" alias of the joined computer_t.
						if(isComputerModule) {
							tmpTableN = "computer";//$NON-NLS-1$
							if(deviceTable.hasColumn(fInternalName)) {
								tmpTableN = "device";//$NON-NLS-1$
								tmpColumnN = deviceTable.getColumns().get(fInternalName).getColumnName();								
							}														
						}
						
						// Lookup order: module table, then component table.
						if(tmpColumnN == null && mTableObj.hasColumn(fInternalName)) {
							tmpColumnN = mTableObj.getColumns().get(fInternalName).getColumnName();
						}
						if(tmpColumnN == null) {
							tmpTableN = "component";//$NON-NLS-1$
							tmpColumnN = componentTable.getColumns().get(fInternalName).getColumnName();								
						}
						if(tmpColumnN == null) {
							continue;
						}
						tmpColumnN = tmpTableN + "." + tmpColumnN;//$NON-NLS-1$
						// Upper-cases the column for contains; the bound value gets the upper-case
						// flag in setParameters.
						if(isContainsOperation(sqlOp)){
							tmpColumnN = "UPPER(" + tmpColumnN + ")"; //$NON-NLS-1$  //$NON-NLS-2$
						}						
						sqlOp = toSqlOperator(sqlOp);
						// Parentheses keep the "or ... is null" of a negated operator local to
						// this field, e.g. "(computer.NAME_C !=? or computer.NAME_C is null ) AND
						// ".
						tmpCondition.append("(").append(tmpColumnN).append(sqlOp);
						tmpCondition.append(buildValuePlaceholder(tmpColumnN,sqlOp))
							.append(")").append(" AND ");							 //$NON-NLS-1$ //$NON-NLS-2$
						
					}
					// Cuts "AND " from the last " AND ", leaving a trailing space.
					tmpCondition.replace(tmpCondition.length() - 4, tmpCondition.length(), ""); //$NON-NLS-1$
					// Conditions go into the outer WHERE unwrapped only for the search-style
					// module without a computer_t subquery; otherwise they are wrapped in an IN
					// subquery.
					if(isComputerModule && !isSearchAreaSingleComputerModule) {
						propertyCondition.append(tmpCondition);
					}else{
						propertyCondition.append("device.device_id_c IN ("); //$NON-NLS-1$
						propertyCondition.append(tmpCondition);
						propertyCondition.append(")"); //$NON-NLS-1$
					}
					
					propertyCondition.append(" AND "); //$NON-NLS-1$
				}
					
			}
		}
		
		List<PropertySearchCondition> propCConditionList = _advanceSearchCondition.getPropertyConditonList();
		if(propCConditionList != null && !propCConditionList.isEmpty()) {
			for(PropertySearchCondition propCCondition : propCConditionList) {
				StringBuilder tmpCondition = new StringBuilder();
				tmpCondition.append("SELECT dp.device_id_c FROM device_property_t dp "); //$NON-NLS-1$
				tmpCondition.append("INNER JOIN device_t device ON dp.device_id_c=device.device_id_c "); //$NON-NLS-1$
				tmpCondition.append(" WHERE device.CUSTOMER_ID_C=").append(_customID).append(" AND "); //$NON-NLS-1$ //$NON-NLS-2$
				// The name comes first, so its placeholder precedes the value's, as
				// setPropertyParameter binds them.
				tmpCondition.append("(dp.NAME_C=? ");
				String sqlOp = toSqlOperator(propCCondition.getOperation());
				if(isContainsOperation(propCCondition.getOperation())){
					tmpCondition.append("AND UPPER(dp.VALUE_C) ")//$NON-NLS-1$
						.append(sqlOp).append(" ? "); //$NON-NLS-1$
				}else{
					tmpCondition.append(" AND dp.VALUE_C ").append(sqlOp).append(" ? "); //$NON-NLS-1$ //$NON-NLS-2$
				}
				
				// For " !=" the IS NULL branch lets devices with a null value match; it stays
				// inside the parenthesis opened before NAME_C.
				if(sqlOp.trim().equals("not") || sqlOp.trim().equals("!=")){ //$NON-NLS-1$ //$NON-NLS-2$
					tmpCondition.append(" OR dp.VALUE_C IS NULL "); //$NON-NLS-1$
				}
				tmpCondition.append(")"); //$NON-NLS-1$
				
				propertyCondition.append("device.device_id_c IN ("); //$NON-NLS-1$
				propertyCondition.append(tmpCondition);
				propertyCondition.append(")"); //$NON-NLS-1$
				propertyCondition.append(" AND "); //$NON-NLS-1$
				
			}			
		}
		
		sb.append("WHERE device.CUSTOMER_ID_C=? AND ");
		// Cuts "AND " from the last appended " AND ".
		propertyCondition.replace(propertyCondition.length() - 4, propertyCondition.length(), ""); //$NON-NLS-1$
		sb.append(propertyCondition);
		
		return sb.toString();
	}

	/**
	 * True when at least one field name is a column of the module's own table. An empty field set
	 * gives false.
	 */
	private boolean hasMatchingColumn(ModuleSearchCondition moduleSC) {
		LinkedHashSet<FieldSearchCondition> fieldSCConditionList =  moduleSC.getFieldSearchConditions();
		TableObject moduleTableObj =  DBConstruction.getInstance().getTableConstruction().get(moduleSC.getModuleName());
		for(FieldSearchCondition propCCondition : fieldSCConditionList) {
			if(moduleTableObj.hasColumn(propCCondition.getFieldName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Binding order must follow the placeholder order of buildBaseSQL: customer id, then module
	 * field values in iteration order, then property conditions.
	 */
	private void setParameters( PreparedStatement pstmt) throws SQLException {
		int index = 1;
		if(pstmt == null) {
			return;
		}
		
		setParameter(pstmt, index, _customID, false, false);
		List<ModuleSearchCondition> moduleConditonList = _advanceSearchCondition.getModuleSearchConditions();
		if(moduleConditonList != null) {
			for(ModuleSearchCondition moduleCondition : moduleConditonList) {
				LinkedHashSet<FieldSearchCondition> fieldConditionList = moduleCondition.getFieldSearchConditions();
				for(FieldSearchCondition fieldCondition : fieldConditionList) {
					boolean isUpperCase = isContainsOperation(fieldCondition.getOperation());
					boolean isSQLCompareOpLike = isLikeOperation(toSqlOperator(fieldCondition.getOperation()));
					// Each non-null entry takes the next slot and null entries take none, so a
					// field must carry as many non-null values as it has placeholders (two for
					// between).
					for(Map.Entry<String, Serializable> entry : fieldCondition.getFieldValue().entrySet()) {
						if(entry.getValue() != null) {
							index += 1;
							setParameter(pstmt, index, entry.getValue(), isUpperCase, isSQLCompareOpLike);
						}					
					}
				}
			}
		}
		
		List<PropertySearchCondition> propertyConditonList = _advanceSearchCondition.getPropertyConditonList();
		if(propertyConditonList != null && !propertyConditonList.isEmpty()) {
			// Continues after the last slot used by module conditions.
			setPropertyParameters( pstmt, index );
		}
	}
	
	/**
	 * index is the last slot used. Each condition returns how many slots it bound, e.g. from 3 it
	 * binds 4 and 5 and advances to 5.
	 */
	private void setPropertyParameters( PreparedStatement pstmt, int index) throws SQLException {
		if(pstmt == null) {
			return;
		}
		List<PropertySearchCondition> propertyConditonList =  _advanceSearchCondition.getPropertyConditonList();
		for(PropertySearchCondition condition : propertyConditonList) {
			index += setPropertyParameter(pstmt, index, condition);
		}
	}
	
	/**
	 * Binds name, then value, matching "dp.NAME_C=?" followed by the value comparison. A null name
	 * or value is neither bound nor counted.
	 */
	private int setPropertyParameter( PreparedStatement pstmt, int index, PropertySearchCondition condition) throws SQLException {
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
		PreparedStatement pStmt = null;
		String sql = getSQL();
		_logger.debug("sql: " + sql); //$NON-NLS-1$
		pStmt = connection.prepareStatement(sql);
		setParameters(pStmt);
		return pStmt;
	}

	@Override
	public PreparedStatement getRecordsTotalStatement(Connection connection)
			throws SQLException {
		PreparedStatement pStmt = null;
		// Counts over the unpaged base query with the same parameters.
		String sql = "select count(*) from ( " + getBaseSQL() + ")";
		_logger.debug("total sql: " + sql); //$NON-NLS-1$
		pStmt = connection.prepareStatement(sql);
		setParameters(pStmt);
		return pStmt;
	}
}
