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

/**
 * Lists components of one module table, with their component and computer names, for a customer,
 * matched on one field with a count per group.
 */
public class NormalSearchSQLMaker extends SearchSQLMaker{
	private HashMap<String, TableObject> _table;
	private String _propertyField;
	private long _customID;
	private String _tableAlias;
	private Serializable _propertyValue;
	public NormalSearchSQLMaker(String tableAlias, String propertyField, Serializable propertyValue, long customID) {
		_table =  DBConstruction.getInstance().getTableConstruction();
		_tableAlias = tableAlias;
		_propertyField = propertyField;
		_propertyValue = propertyValue;
		_customID = customID;
	}

	/**
	 * 构建 group by 子句，不包含 component_id_c 列
	 */
	private String buildGroupByClause(String tableAlias) {
		StringBuffer buffer = new StringBuffer(" group by"); //$NON-NLS-1$
		buffer.append("  b.name_c,b.manufacturer_c,computer_t.display_name_c, device_t.device_id_c"); //$NON-NLS-1$
		TableObject table = _table.get(tableAlias );
		Iterator<Map.Entry<String, TableColumnObject>> iterator = table.getColumns().entrySet().iterator();
		while( iterator.hasNext() ) {
			Map.Entry<String, TableColumnObject> entry = iterator.next();
			String column = entry.getValue().getColumnName();
			if ("component_id_c".equalsIgnoreCase( column ) ) //$NON-NLS-1$
				continue;
			buffer.append(","); //$NON-NLS-1$
			buffer.append(table.getTableName()).append(".").append(column);		 //$NON-NLS-1$
		}
		return buffer.toString();
	}
	
	private String buildSelectClause(String tableAlias) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("select "); //$NON-NLS-1$
		buffer.append(" b.name_c,b.manufacturer_c,computer_t.display_name_c, device_t.device_id_c"); //$NON-NLS-1$
		
		TableObject table = _table.get(tableAlias );
		Iterator<Map.Entry<String, TableColumnObject>> iterator = table.getColumns().entrySet().iterator();
		while( iterator.hasNext() ) {
			Map.Entry<String, TableColumnObject> entry = iterator.next();
			String column = entry.getValue().getColumnName();
			if ("component_id_c".equalsIgnoreCase( column ) ) //$NON-NLS-1$
				continue;
			
			buffer.append(",");			 //$NON-NLS-1$
			buffer.append(table.getTableName()).append(".").append(column); //$NON-NLS-1$
		}
		return buffer.toString();
	}
	
	/**
	 * Qualifies a column of the module table by its table name; otherwise it falls back to
	 * component_t, aliased b. Returns null when neither table has the field. Placeholders: value,
	 * then customer id.
	 */
	private String buildColumnCondition( TableObject table, String tableAlias, String prop ) {
		StringBuffer buffer = new StringBuffer();
		if(table.hasColumn( prop )) {
			buffer.append(tableAlias).append(".").append(table.getColumns().get(prop).getColumnName()).append("=?"); //$NON-NLS-1$ //$NON-NLS-2$
			buffer.append(" AND device_t.customer_id_c=?"); //$NON-NLS-1$
		}else {
			if ( _table.get("component").getColumns().keySet().contains(prop)){ //$NON-NLS-1$
				buffer.append("b.").append(_table.get("component").getColumns().get(prop).getColumnName()).append("=?"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$				
				buffer.append(" AND device_t.customer_id_c=?"); //$NON-NLS-1$
			}else {
				return null;
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Returns null when tableAlias is not a known table key.
	 */
	private String buildQuery( String tableAlias, String prop ) {
		if ( !_table.containsKey( tableAlias ) )
			return null;
		
		TableObject table = _table.get(tableAlias);
		StringBuffer query = new StringBuffer();
		// The table name itself is the qualifier, since no SQL alias is declared for it.
		String alias = table.getTableName();
		// select fields
		query.append(buildSelectClause( _tableAlias ) );
		// aggregate function
		query.append(", count(b.name_c) cmpCount");		 //$NON-NLS-1$
		// from table
		query.append(" FROM ").append(alias ); //$NON-NLS-1$
		// inner join component_t, computer_t, device_t
		query.append(" INNER JOIN component_t b ON ").append(alias).append(".component_id_c=b.component_id_c"); //$NON-NLS-1$ //$NON-NLS-2$
		// These inner joins keep only components whose device has a computer_t row.
		query.append(" INNER JOIN computer_t ON b.device_id_c=computer_t.device_id_c"); //$NON-NLS-1$
		query.append(" INNER JOIN device_t ON computer_t.device_id_c=device_t.device_id_c"); //$NON-NLS-1$
		query.append(" WHERE ").append(buildColumnCondition( table, alias, prop) ); //$NON-NLS-1$
		// group by
		query.append(buildGroupByClause( _tableAlias ) );
		
		return query.toString();
	}
	
	@Override
	public String getSQL() {
		String sql = buildSearchQuery();
		if(_offset != null && _limit != null) {
			sql = SQL.getInstance().getPagingSQL(sql, _offset.intValue(), _limit.intValue());
		}
		return sql;
	}
	
	private String buildSearchQuery() {
		return buildQuery(_tableAlias, _propertyField);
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
		// Counts over the unpaged query with the same two parameters.
		PreparedStatement state = connection.prepareStatement("select count(*) from ( " + buildSearchQuery() + " )"); //$NON-NLS-1$ //$NON-NLS-2$
		setParameters( state );
		return state;
	}
	
	/**
	 * Value goes to 1 and customer id to 2, matching "=? AND device_t.customer_id_c=?".
	 */
	private void setParameters( PreparedStatement pstmt ) throws SQLException {
		setParameter(pstmt, 1, _propertyValue, false, false);
		setParameter(pstmt, 2, _customID, false, false);	
	}

}
