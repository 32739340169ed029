/*
 * Reads and writes a customer's deployments. getDeployments builds its SQL with one placeholder
 * per type filter and binds the values in the same order, returning Deployments that carry only
 * their status. addDeploy takes an id first, then writes the deployment, its ordered tasks and its
 * targets in one transaction, rolling back on an SQL error.
 */
package com.allarel.server;

import com.allarel.task.Deployment;
import com.allarel.task.TaskInstallUninstallProgram;
import com.common.server.DBUtils;
import com.common.server.Dao4Customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The customer's deployments (deployment_t) with their tasks (deploy_task_t) and targets
 * (deploy_target_t).
 */
public class TaskDao extends Dao4Customer {

	public TaskDao(long customerID) {
		super(customerID);
	}

	/**
	 * Deployments whose type is one of deployTypes and none of excludeTypes; a null list leaves
	 * that side open.
	 */
	public List<Deployment> getDeployments(List<Short> deployTypes, HashSet<Short> excludeTypes) throws SQLException {
		StringBuilder sql = new StringBuilder("SELECT STATUS_C FROM deployment_t WHERE CUSTOMER_ID_C=?");
		// Placeholders are added in the order the loops below bind them: customer first, then
		// included types, then excluded types. An empty list counts like null, so it adds no
		// filter rather than matching nothing.
		appendIn(sql, " AND TYPE_C IN (", deployTypes == null ? 0 : deployTypes.size());
		appendIn(sql, " AND TYPE_C NOT IN (", excludeTypes == null ? 0 : excludeTypes.size());
		List<Deployment> list = new ArrayList<Deployment>();
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			st = conn.prepareStatement(sql.toString());
			// Positions are 1-based. With two included types and one excluded type, the types bind
			// at positions 2, 3 and 4 after the customer at 1.
			int i = 1;
			st.setLong(i++, getCustomerID());
			if (deployTypes != null) {
				for (Short type : deployTypes) {
					st.setShort(i++, type.shortValue());
				}
			}
			if (excludeTypes != null) {
				for (Short type : excludeTypes) {
					st.setShort(i++, type.shortValue());
				}
			}
			rs = st.executeQuery();
			while (rs.next()) {
				Deployment deployment = new Deployment();
				// Only the status column is read, so the other Deployment fields keep their
				// defaults.
				deployment.setStatus(rs.getInt(1));
				list.add(deployment);
			}
		} finally {
			DBUtils.close(conn, st, rs);
		}
		return list;
	}

	/**
	 * Stores a new deployment (status 0) with its tasks in order, its target devices and the start
	 * time of its trigger (none for a deployment that runs at once), all or nothing; returns its id.
	 */
	public long addDeploy(Deployment deployment) throws SQLException {
		// Taken before the connection is opened, and the same id is written to all three tables.
		long id = nextID();
		Connection conn = null;
		PreparedStatement st = null;
		try {
			conn = getConnection();
			// With auto-commit off, the three inserts form one unit, and the finally block turns
			// auto-commit back on before closing.
			conn.setAutoCommit(false);
			st = conn.prepareStatement("INSERT INTO deployment_t (DEPLOY_ID_C, CUSTOMER_ID_C, TYPE_C, STATUS_C, NAME_C, "
					+ "DESCRIPTION_C, START_TIME_C) VALUES (?,?,?,0,?,?,?)");
			st.setLong(1, id);
			st.setLong(2, getCustomerID());
			st.setShort(3, deployment.getType());
			st.setString(4, deployment.getName());
			st.setString(5, deployment.getDescription());
			Date start = deployment.getTriggerData() == null ? null : deployment.getTriggerData().getStartTime();
			// A null trigger or start time stores SQL NULL for START_TIME_C.
			st.setTimestamp(6, start == null ? null : new Timestamp(start.getTime()));
			st.executeUpdate();
			st.close();
			st = conn.prepareStatement("INSERT INTO deploy_task_t (DEPLOY_ID_C, SEQ_C, INSTALL_C, PROGRAM_C, ARGUMENTS_C) "
					+ "VALUES (?,?,?,?,?)");
			// Tasks get SEQ_C 0, 1, 2 and so on in the list's order, so the stored order matches
			// it.
			int seq = 0;
			for (TaskInstallUninstallProgram task : deployment.getTasks()) {
				st.setLong(1, id);
				st.setInt(2, seq++);
				st.setBoolean(3, task.isInstall());
				st.setString(4, task.getProgram());
				st.setString(5, task.getArguments());
				st.executeUpdate();
			}
			st.close();
			st = conn.prepareStatement("INSERT INTO deploy_target_t (DEPLOY_ID_C, DEVICE_ID_C) VALUES (?,?)");
			// Each target device becomes one deploy_target_t row under the new id.
			for (Long device : deployment.getTargets()) {
				st.setLong(1, id);
				st.setLong(2, device.longValue());
				st.executeUpdate();
			}
			conn.commit();
		} catch (SQLException e) {
			if (conn != null) {
				conn.rollback();
			}
			throw e;
		} finally {
			if (conn != null) {
				// Restores auto-commit, so the connection reaches DBUtils.close in its usual mode.
				conn.setAutoCommit(true);
			}
			DBUtils.close(conn, st, null);
		}
		return id;
	}

	/**
	 * Writes head, then count placeholders, then a closing parenthesis, so count 3 gives head plus
	 * "?,?,?)". Zero writes nothing, because an empty IN list is not valid SQL.
	 */
	private static void appendIn(StringBuilder sql, String head, int count) {
		if (count == 0) {
			return;
		}
		sql.append(head);
		for (int i = 0; i < count; i++) {
			sql.append(i == 0 ? "?" : ",?");
		}
		sql.append(")");
	}
}
