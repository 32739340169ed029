/*
 * Builds and binds the advanced device search for one customer: distinct devices with their type
 * name, narrowed by field conditions grouped per module and by device property conditions. Each
 * module's conditions become either an IN subquery or, for the searched module without a computer
 * join, predicates placed straight in the main WHERE. Each property condition becomes an IN
 * subquery. createSQL2 writes the placeholders and fillQueryStatement binds them. Both walk the
 * conditions in the same order, so changing one walk means changing the other.
 */
package com.allarel.server.sql;

import com.common.server.SQL;
import com.allarel.server.DBConstruction;
import com.allarel.server.TableObject;
import com.allarel.web.client.search.AdvanceSearchCondition;
import com.allarel.web.client.search.FieldSearchCondition;
import com.allarel.web.client.search.ModuleSearchCondition;
import com.allarel.web.client.search.PropertySearchCondition;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class AdvanceSearchSQLMaker extends SearchSQLMaker {

	static Log _logger = LogFactory.getLog(AdvanceSearchSQLMaker.class);
	private AdvanceSearchCondition _advanceSearchCondition;
	/**
	 * Customer filter: written as a literal number into every subquery, but bound as parameter 1
	 * of the main query.
	 */
	private long _customerID;
	
	
    public AdvanceSearchSQLMaker(AdvanceSearchCondition advanceSearchCondition, long customerID)
    {
    	_advanceSearchCondition = advanceSearchCondition;
    	_customerID = customerID;
    }
    
    /**
     * Callers pass the converted SQL operator, so " like" and " not like " both count as like
     * matches.
     */
    private boolean isAmbiguousOperation(String operation)
	{		
		return operation.indexOf("like") > -1 ;
		
	}
	
	/**
	 * Only the two contains operations compare case-insensitively: createSQL2 wraps their column
	 * in UPPER(...), and the flag is passed on when the value is bound.
	 */
	private boolean isNeedIgnoreCase(String operation)
	{			
		return operation.equals("compare_not_contains")
				|| operation.equals("compare_contains");		
	}
	
	/**
	 * Returns the SQL operator with a leading space, e.g. "compare_after" gives " >". Any name not
	 * listed goes to toSQLOperator, so an unknown name throws IllegalArgumentException.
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
		} else if("compare_after".equals(operation) || "compare_big_than".equals(operation)) {
			op = " >";
		} else if("compare_big_or_equal".equals(operation)) {
			op = " >=";
		} else if("compare_before".equals(operation) || "compare_small_than".equalsIgnoreCase(operation)) {
			op = " <";
		} else if("compare_small_or_equal".equalsIgnoreCase(operation)) {
			op = " <=";
		} else if("compare_between".equalsIgnoreCase(operation)) {
			op = " between";
		} else {
			op = toSQLOperator(operation);
		}       	
		return op;
    }
	
	/**
	 * Accepts a raw operator, compared case-insensitively after trimming, and returns it trimmed
	 * with one leading space, e.g. "  Like " gives " Like". A null operation becomes empty and is
	 * rejected.
	 */
	private String toSQLOperator(String operation) {
		String trimmed = operation == null ? "" : operation.trim();
		String[] operators = {"=", "!=", "<>", ">", ">=", "<", "<=", "like", "not like", "between"};
		for (String operator : operators) {
			if (operator.equalsIgnoreCase(trimmed)) {
				return " " + trimmed;
			}
		}
		throw new IllegalArgumentException("Unsupported search operation: " + operation);
	}
	
	/**
	 * Builds what follows the operator: " ? and ?" for between, so two values are bound, otherwise
	 * one "?". Negated operators also get an IS NULL alternative so rows without a value match,
	 * e.g. " !=" gives "? or col is null ".
	 */
	private String makeSQLSearchFieldDetail(String columnName, String operation)
	{		
		StringBuffer sqlbuffer = new StringBuffer();
		if("between".equalsIgnoreCase(operation.trim())) {
			sqlbuffer.append(" ? and ?");
		} else {
			sqlbuffer.append("?");
			if(operation.indexOf("not") > -1 || operation.indexOf("!=") > -1) {
				sqlbuffer.append(" or ").append(columnName).append(" is null ");
			}
		}
		
		return sqlbuffer.toString();		
	}
	
	@Override
	public String getSQL()
	{
		// Paging is added only when both offset and limit are set. The count statement uses the
		// unpaged createSQL instead.
		String sql = createSQL();
		
		if(_offset != null && _limit != null) {
			sql = SQL.getInstance().getPagingSQL(sql, _offset, _limit);
		}
		
		return sql;
	}	
	
	private String createSQL()
	{
		return createSQL2();
	}
	
	/**
	 * The only placeholders are the main-query customer ID and the condition values, in exactly
	 * the order fillQueryStatement binds them. Subquery customer filters are literals.
	 */
	private String createSQL2()
	{
		StringBuilder sb = new StringBuilder();
		StringBuilder conditionSQL = new StringBuilder();
		sb.append("SELECT DISTINCT device.*, dt.TYPE_C AS typename FROM device_t device ");
		sb.append("INNER JOIN device_type_t dt ON device.TYPE_C=dt.CODE_C ");
				
		// build Module Search conditions
		List<ModuleSearchCondition> moduleConditions = _advanceSearchCondition
		.getModuleSearchConditions();
		if (moduleConditions != null && !moduleConditions.isEmpty()) {
			boolean isSearchModule;
            // True when the searched module's predicates got their own computer subquery, which
            // must then be wrapped in IN. Reset for every other module.
            boolean computerTableChecked = false;
            // Column metadata for device and component decides which table each field is read
            // from.
            final TableObject device = DBConstruction.getInstance().getTableConstruction().get("device");
            final TableObject component = DBConstruction.getInstance().getTableConstruction().get("component");
			for (ModuleSearchCondition condition : moduleConditions) {
				TableObject sto = DBConstruction.getInstance()
				.getTableConstruction().get(condition.getModuleName());
				String moduleTableName = sto.getTableName().toLowerCase();
				StringBuilder sql = new StringBuilder();
				LinkedHashSet<FieldSearchCondition> fieldSearchConditions = condition
						.getFieldSearchConditions();
				String alias = moduleTableName;
				isSearchModule = false;
				// conditions of the searched module go into a computer subquery only when it needs its own columns;
				// otherwise they are added to the main query directly
                if (_advanceSearchCondition.getSearchStyle().equalsIgnoreCase( condition.getModuleName() )) {
                    isSearchModule = true;
                    if (computerTableRequired( condition )) {
                        computerTableChecked = true;
                        sql.append("SELECT device.device_id_c FROM device_t device ");
                        sql.append("INNER JOIN computer_t computer ON ");
                        sql.append("device.device_id_c=computer.device_id_c ");
                        sql.append("WHERE device.CUSTOMER_ID_C=").append(_customerID);
                        sql.append(" AND ");
                    }
				} else {
                    // Other modules are reached from device through component to the module table,
                    // joined on COMPONENT_ID_C. The lowercased table name serves as its own alias.
                    computerTableChecked = false;
                    sql.append("SELECT device.device_id_c FROM device_t device ");
                    sql.append("INNER JOIN component_t component ON device.device_id_c=component.device_id_c ");
                    sql.append("INNER JOIN ").append(moduleTableName).append(" ON component.COMPONENT_ID_C=")
                    .append(moduleTableName).append(". COMPONENT_ID_C ");
                    sql.append("WHERE device.CUSTOMER_ID_C=").append(_customerID);
                    sql.append(" AND ");
                }

				// A module with no field conditions adds nothing, not even its subquery.
				if (fieldSearchConditions != null
						&& !fieldSearchConditions.isEmpty()) {
						Iterator<FieldSearchCondition> iterator = fieldSearchConditions.iterator();
						while (iterator.hasNext()) {
							FieldSearchCondition fieldCondition = iterator.next();
							String fieldTableName = alias;
							String fieldName = fieldCondition.getFieldName();
							String fieldColumnName = null;
							String op = fieldCondition.getOperation();
							// In the searched module a device column wins. Otherwise the field is
							// first taken to live in computer.
							if(isSearchModule) {
								fieldTableName = "computer";
								if (device.hasColumn(fieldName)) {
									fieldTableName = "device";
									fieldColumnName = device.getColumns().get(fieldName).getColumnName();
								}
							}
							
							// Next comes the module's own table. For the searched module this
							// keeps the "computer" alias.
							if(fieldColumnName == null) {
								if (sto.hasColumn(fieldName)) {
									fieldColumnName = sto.getColumns().get(fieldName).getColumnName();
								}
							}
							
							// Last fallback: the field is read from component.
							if(fieldColumnName == null) {
								fieldTableName = "component";
								fieldColumnName = component.getColumns().get(fieldName).getColumnName();

							}
							
							if (fieldColumnName != null) {
								String columnName = fieldTableName + "." + fieldColumnName;
								// Example: "compare_contains" on computer column col yields
								// "(UPPER(computer.col) like?)", because op1 is " like" and the
								// detail is "?".
								if (isNeedIgnoreCase(op))
								{
									columnName = "UPPER(" + columnName + ")";
								}
								String op1= convertToSQLOperationByFieldSearchConditionOperation(op);
								// The searched module's query does not join component, so a component
								// field is read in a subquery of its own.
								boolean componentSubquery = isSearchModule && "component".equals(fieldTableName);
								// A component field in the searched module is wrapped so that its
								// predicate reads "device.device_id_c IN (SELECT ... WHERE
								// (component.col =?))".
								if (componentSubquery) {
									sql.append("device.device_id_c IN (SELECT component.device_id_c FROM component_t component WHERE ");
								}
			
								sql.append("(").append(columnName).append(op1);
								sql.append(makeSQLSearchFieldDetail(columnName, op1)).append(")");
								if (componentSubquery) {
									sql.append(")");
								}
								// Each predicate ends with " AND ". The last one is trimmed below.
								sql.append(" AND ");
							}
						}
					// Removes the trailing "AND " (four characters), leaving a single space.
					sql.replace(sql.length() - 4, sql.length(), "");
					// Without its own subquery, the searched module's predicates only name device
					// columns or component IN subqueries, so they fit the main query directly.
					if (isSearchModule && !computerTableChecked) {
						conditionSQL.append(sql);	
					} else { 
						conditionSQL.append("device.device_id_c IN (");
						conditionSQL.append(sql);		
						conditionSQL.append(")");
					}
					conditionSQL.append(" AND ");		
				}

			}
		}

		List<PropertySearchCondition> propertyConditionList = _advanceSearchCondition
		.getPropertyConditionList();
		if (propertyConditionList != null && !propertyConditionList.isEmpty()) {
			for (PropertySearchCondition condition : propertyConditionList) {
				// Each property condition adds two placeholders, name then value. For example,
				// "compare_not_contains" gives "dp.NAME_C=? AND (UPPER(dp.VALUE_C)  not like  ?
				// OR dp.VALUE_C IS NULL ))".
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT dp.device_id_c FROM device_property_t dp ");
				sql.append("INNER JOIN device_t device ON dp.device_id_c=device.device_id_c ");
				sql.append(" WHERE device.CUSTOMER_ID_C=").append(_customerID);
				sql.append(" AND ");
				sql.append("(");
				
				sql.append("dp.NAME_C=? ");

				String op = convertToSQLOperationByFieldSearchConditionOperation(condition.getOperation());
				if (isNeedIgnoreCase(condition.getOperation())) {
					sql.append("AND (UPPER(dp.VALUE_C) ").append(op).append(" ? ");
				} else {
					sql.append(" AND (dp.VALUE_C ").append(op).append(" ? ");
				}
				// Negated operators also accept devices whose property value is NULL.
				if(op.indexOf("not") > -1 || op.indexOf("!=") > -1) {
					sql.append(" OR dp.VALUE_C IS NULL ");
				}
				sql.append("))");	
				
				conditionSQL.append("device.device_id_c IN (");
				conditionSQL.append(sql);
				conditionSQL.append(")");
			
				conditionSQL.append(" AND ");
			}
			
			
		}
		
		// This placeholder precedes every condition placeholder, so the customer ID is parameter
		// 1.
		sb.append("WHERE device.CUSTOMER_ID_C=? AND ");
		// Drops the final "AND " of the collected conditions.
		conditionSQL.replace(conditionSQL.length() - 4, conditionSQL.length(), "");
		sb.append(conditionSQL);

		return sb.toString();

	}					
	
	/**
	 * Returns true as soon as any field is a column of the module's own table, which then needs
	 * the computer_t join. An empty set gives false.
	 */
	private boolean computerTableRequired(ModuleSearchCondition condition) {
	        LinkedHashSet<FieldSearchCondition> fieldSearchConditions = condition.getFieldSearchConditions();
	        final TableObject moduleTableObject = DBConstruction.getInstance().getTableConstruction().get( condition.getModuleName() );
	        final Iterator<FieldSearchCondition> iterator = fieldSearchConditions.iterator();
	        while(iterator.hasNext()) {
	            final FieldSearchCondition fieldCondition = iterator.next();
	            final String fieldName = fieldCondition.getFieldName();
	            if (moduleTableObject.hasColumn(fieldName)) {
	                return true;
	            }
	        }
	        return false;	
	    }
	
	/**
	 * i always holds the last index used, so every later bind pre-increments it. The customer ID
	 * takes 1, then the field values follow, then the property names and values.
	 */
	private void fillQueryStatement(PreparedStatement ps) throws SQLException
	{
		if(ps == null) {
			return;
		}
		int i = 1;
		fillQueryStatementByCompareValue(ps,i,_customerID,false,false);							
				
		// build Module Search conditions
		List<ModuleSearchCondition> moduleConditions = _advanceSearchCondition.getModuleSearchConditions();
		if(moduleConditions != null) {
			Iterator<ModuleSearchCondition> iter = moduleConditions.iterator();
			while(iter.hasNext()) {
				ModuleSearchCondition condition = iter.next();
				LinkedHashSet<FieldSearchCondition> fieldSearchConditions = condition.getFieldSearchConditions();
				Iterator<FieldSearchCondition> iterator = fieldSearchConditions.iterator();
				while (iterator.hasNext()) {
					FieldSearchCondition fieldCondition = iterator.next();
					// The case flag comes from the raw operation name. The like flag comes from
					// the converted operator.
					boolean ignoreCase = isNeedIgnoreCase(fieldCondition.getOperation());
					String op1 = convertToSQLOperationByFieldSearchConditionOperation(fieldCondition.getOperation());
					boolean ambiguous = isAmbiguousOperation(op1);
					
					// Binds one parameter per non-null value, in map order. A between condition
					// supplies two values for its " ? and ?".
					Map<String, Serializable> fieldValue = fieldCondition.getFieldValue();
					Iterator<Map.Entry<String, Serializable>> iterator2 = fieldValue.entrySet().iterator();
					while(iterator2.hasNext()) {
						Map.Entry<String, Serializable> entry = iterator2.next();
						Serializable value = entry.getValue();
						if(value != null) {
							fillQueryStatementByCompareValue(ps,++i,value,ignoreCase,ambiguous);
						}
					}					
				}			
			}		
		}
		
		
		List<PropertySearchCondition> propertyConditionList = _advanceSearchCondition.getPropertyConditionList();
		if(propertyConditionList != null && !propertyConditionList.isEmpty()) {
			// Passes the last index used. The property binds continue from the next one.
			fillPropertiesQueryStatement(ps,i);
		}	
		
	
	}
	
	private void fillPropertiesQueryStatement(PreparedStatement ps,int i) throws SQLException
	{
		if(ps == null)
			return;
		
		List<PropertySearchCondition> propertyConditionList = _advanceSearchCondition.getPropertyConditionList();
		for(PropertySearchCondition c : propertyConditionList) {
			// Each condition advances i by the number of parameters it bound.
			i += fillStatementByPropertySearchCondition(ps,i,c);
		}
		
	}
	
	/**
	 * Binds the name and then the value, each only when non-null, starting at i+1. It returns how
	 * many it bound. For example, with i=3 and both set, it fills 4 and 5 and returns 2.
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
	public PreparedStatement getQueryStatement(Connection conn)
	throws SQLException {
		String sql = getSQL();
		_logger.debug("sql: " + sql);
		PreparedStatement ps = conn.prepareStatement(sql);		
		fillQueryStatement(ps);
		return ps;
		
	}

	/**
	 * Counts the rows of the unpaged query. It has the same placeholders, so the same binding
	 * applies.
	 */
	@Override
	public PreparedStatement getRecordsTotalStatement(Connection conn)
	throws SQLException {
		String sql = "select count(*) from ( " + createSQL() + ") t";
		_logger.debug("total sql: " + sql);
		PreparedStatement ps = conn.prepareStatement(sql);		
		fillQueryStatement(ps);
		return ps;
		
	}

}
