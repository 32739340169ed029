/*
 * Describes a database table under an alias. It holds the real table name, its columns keyed by
 * display-name sign in insertion order, and an optional map of reference tables whose keys map to
 * string arrays.
 */
package com.allarel.server;

import com.allarel.web.client.search.TableColumnObject;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class TableObject  {
	
	private String _aliasName;
	public String getAliasName(){
		return _aliasName;
	}
	
	private LinkedHashMap<String, TableColumnObject> _columns = 
		new LinkedHashMap<String, TableColumnObject>();
	private HashMap<String, String[]> _referenceTables = null;
	private String _tableName;
	
	public TableObject(String aliasName, String tableName){
		_aliasName = aliasName;
		_tableName = tableName;
	}
	
	/**
	 * Compares keys exactly and case-sensitively against the display-name sign used by addColumn.
	 */
	public boolean hasColumn(String aliasColumnName){
		boolean b = false;
		for (String k : this.getColumns().keySet()){
			if (k.equals(aliasColumnName)){
				b = true;
				break;
			}
		}
		return b;
	}
	
	/**
	 * Adding a sign already present replaces its column but keeps its original position. A null
	 * type or nullable flag leaves TableColumnObject's own value in place.
	 */
	public void addColumn(String displayNameSign,String columnName, Integer columnType, Boolean isNullable) {
		TableColumnObject column = new TableColumnObject();
		column.setDisplayNameSign(displayNameSign);
		column.setColumnName(columnName);
		if (columnType != null)
			column.setColumnType(columnType);
		if (isNullable != null) 
			column.setIsNullable(isNullable);
		this._columns.put(displayNameSign, column);
	}
	
	/**
	 * A null map and an empty one both count as having no references.
	 */
	public boolean hasReferenceTables(){
		return (_referenceTables != null && _referenceTables.size() >0);
	}
	public HashMap<String, String[]> getReferenceTables() {
		return _referenceTables;
	}
	public void setReferenceTables(HashMap<String, String[]> tables) {
		this._referenceTables = tables;
	}
	public LinkedHashMap<String, TableColumnObject> getColumns() {
		return _columns;
	}
	public void setColumns(LinkedHashMap<String, TableColumnObject> columns) {
		this._columns = columns;
	}
	public String getTableName() {
		return _tableName;
	}
	public void setTableName(String tableName) {
		this._tableName = tableName;
	}
}
