package com.allarel.server;

import com.common.server.DBUtils;
import com.extjs.gxt.ui.client.Style.SortDir;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/** Seeds rows (as the agents would report them) and reads query results for the desktop tests. */
public class TestDb {

	public static void exec(String sql, Object... args) throws Exception {
		Connection conn = DBUtils.getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			ps.executeUpdate();
			ps.close();
		} finally {
			conn.close();
		}
	}

	/** Values of the column of every row of the statement, which is closed. */
	public static List<Object> column(PreparedStatement ps, String column) throws Exception {
		List<Object> list = new ArrayList<Object>();
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			list.add(rs.getObject(column));
		}
		ps.close();
		return list;
	}

	/** A paging request as the grids send it (GXT's own config class needs the GWT development jar on a server). */
	public static PagingLoadConfig paging(final int offset, final int limit, final String sortField, final SortDir sortDir) {
		return (PagingLoadConfig) Proxy.newProxyInstance(TestDb.class.getClassLoader(), new Class<?>[] {PagingLoadConfig.class},
				(proxy, method, args) -> {
					String name = method.getName();
					return name.equals("getOffset") ? (Object) offset : name.equals("getLimit") ? (Object) limit
							: name.equals("getSortField") ? sortField : name.equals("getSortDir") ? sortDir : null;
				});
	}
}
