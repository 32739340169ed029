/*
 * Lists, for one customer, the rows of one module table whose field equals a value. Each row also
 * carries the component's name and manufacturer, the computer display name, the device ID and a
 * count of components per group. The module table joins component (alias b), computer_t and
 * device_t. The select list and GROUP BY come from the same column metadata, so every selected
 * column is grouped. There are exactly two placeholders, value then customer ID, and
 * fillQueryStatement binds them in that order.
 */
package com.allarel.server.sql;

import com.common.server.SQL;
import com.allarel.server.DBConstruction;
import com.allarel.server.TableObject;
import com.allarel.web.client.search.TableColumnObject;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class NormalSearchSQLMaker extends SearchSQLMaker {

	/**
	 * Table metadata keyed by alias, taken from the shared DBConstruction instance when this
	 * object is built.
	 */
	private HashMap<String, TableObject> _table = DBConstruction.getInstance().getTableConstruction();
	private String _tableAlias;
	private String _propertyField;
	private long  _customerID;
	private Serializable _propertyValue;
	
	public NormalSearchSQLMaker(String tableAlias, String propertyField, Serializable propertyValue, long customerID)
	{
		_tableAlias = tableAlias;
		_propertyField = propertyField;
		_propertyValue = propertyValue;
		_customerID = customerID;
	}
	
	/**
	 * Uses the same fixed columns and the same column walk as makeSelectField, so the GROUP BY
	 * matches the select list. component_id_c is left out of both.
	 */
	private String makeGroupByString(String tableAlias){
		
		StringBuffer SQL = new StringBuffer(" group by");
		
		SQL.append("  b.name_c"
				+ ",b.manufacturer_c"
				+ ",computer_t.display_name_c"
				+ ", device_t.device_id_c");
		
		TableObject obj = _table.get(tableAlias);
		Map<String,TableColumnObject> cols = obj.getColumns();
		Set<Map.Entry<String,TableColumnObject>> set = cols.entrySet();
		String columnName;
		TableColumnObject column;
		Map.Entry<String,TableColumnObject> entry;
		for(Iterator<Map.Entry<String,TableColumnObject>> i = set.iterator();i.hasNext();){
			entry = i.next();
			column = entry.getValue();
			columnName = column.getColumnName();
			if("component_id_c".equalsIgnoreCase(columnName))
				continue;
			SQL.append(",").append(obj.getTableName()).append(".").append(columnName);
		}

		return SQL.toString();
	}

	private String makeSelectField(String tableName){
		StringBuffer SQL = new StringBuffer();
		SQL.append("select ");
		
		SQL.append(" b.name_c"
				+ ",b.manufacturer_c"
				+ ",computer_t.display_name_c"
				+ ", device_t.device_id_c");
		
		TableObject obj = _table.get(tableName);
		Map<String,TableColumnObject> cols = obj.getColumns();
		Set<Map.Entry<String,TableColumnObject>> set = cols.entrySet();
		String columnName;
		TableColumnObject column;
		Map.Entry<String,TableColumnObject> entry;
		for(Iterator<Map.Entry<String,TableColumnObject>> i = set.iterator(); i.hasNext();){
			entry = i.next();
			column = entry.getValue();
			columnName = column.getColumnName();
			if("component_id_c".equalsIgnoreCase(columnName))
				continue;
			SQL.append(",").append(obj.getTableName()).append(".").append(columnName);
		}

		return SQL.toString();
	}
	
	/**
	 * Looks in the module table first, then in component through alias b. For example, a component
	 * field gives "b.col=? AND device_t.customer_id_c=?". Returns null when neither table has the
	 * field.
	 */
	private String makeCondition(TableObject obj, String path, String field){
		StringBuffer SQL = new StringBuffer();
		if(obj.hasColumn(field)){
			SQL.append(path).append(".").append(obj.getColumns().get(field).getColumnName()).append("=?");
			SQL.append(" AND device_t.customer_id_c=?");
			return SQL.toString();
		}
		else if(_table.get("component").getColumns().keySet().contains(field)){
			SQL.append("b.").append(_table.get("component").getColumns().get(field).getColumnName()).append("=?");
			SQL.append(" AND device_t.customer_id_c=?");
			return SQL.toString();
		}
		return null;
	}
	
	
	private String makeQueryString(String tableAlias, String field)
	{
		
		// An unknown alias yields null instead of SQL.
		if(!_table.containsKey(tableAlias))
			return null;
		
		TableObject obj = _table.get(tableAlias);
		StringBuffer SQL = new StringBuffer();
		String path = obj.getTableName();
		SQL.append(makeSelectField(_tableAlias));
		SQL.append(", count(b.name_c) cmpCount");
		SQL.append(" FROM ").append(path);
		SQL.append(" INNER JOIN component_t b ON ").append(path).append(".component_id_c=b.component_id_c");
		SQL.append(" INNER JOIN computer_t ON b.device_id_c=computer_t.device_id_c");
		SQL.append(" INNER JOIN device_t ON computer_t.device_id_c=device_t.device_id_c");
		SQL.append(" WHERE ").append(makeCondition(obj, path, field));
		SQL.append(makeGroupByString(_tableAlias));
		return SQL.toString();
	}
	
	@Override
	public String getSQL()
	{
		String sql = createSQL();
		
		if(_offset != null && _limit != null) {
			sql = SQL.getInstance().getPagingSQL(sql, _offset, _limit);
		}
		
		return sql;
	}
	
	private String createSQL()
	{
		return makeQueryString(_tableAlias, _propertyField);
	}
	
	@Override
	public PreparedStatement getQueryStatement(Connection conn) throws SQLException
	{
		String sql = getSQL();
		System.out.println("sqllllllllll: "+ sql);
		PreparedStatement ps = conn.prepareStatement(sql);
		fillQueryStatement(ps);
		return ps;
	}
	
	@Override
	public PreparedStatement getRecordsTotalStatement(Connection conn) throws SQLException
	{
		// Counts the rows of the unpaged grouped query, with the same two placeholders.
		String sql = "select count(*) from ( " + createSQL() + ") t";
		PreparedStatement ps = conn.prepareStatement(sql);		
		fillQueryStatement(ps);
		return ps;
	}
	
	private void fillQueryStatement(PreparedStatement ps) throws SQLException
	{
		// The value goes to 1 and the customer to 2, matching the order written by makeCondition.
		fillQueryStatementByCompareValue(ps,1,_propertyValue,false,false);
		fillQueryStatementByCompareValue(ps,2,_customerID,false,false);
	}
	
}
