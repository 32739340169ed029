/*
 * Reads and writes one customer's users in user_t, with their e-mail addresses, group and
 * organization memberships, and drafts. Every statement is limited to the customer given to the
 * constructor through getCustomerID(). Each public method opens its own connection with
 * getConnection() and closes it in a finally block. The private helpers take the caller's
 * connection and leave it open, so a user and its addresses are read or written on one connection.
 * SQL errors are logged and become null, false or an empty list, while duplicate names or
 * addresses raise ClientException.
 */
package com.fentenia.server;

import com.common.client.data.ClientException;
import com.common.client.data.UserEmail;
import com.common.server.DBUtils;
import com.common.server.Dao;
import com.common.server.Dao4Customer;
import com.common.server.ServerUtils;
import com.fentenia.data.Draft;
import com.fentenia.data.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Users of one customer (user_t), their e-mail addresses (fm_user_email) and drafts (fm_draft).
 * Roles: 0 root, 1 admin, 2 technician, 3 end user.
 */
public class UserDao extends Dao4Customer {
	static Log _logger = LogFactory.getLog(UserDao.class);

	/**
	 * The order matters: addUser binds its 18 placeholders by position in this order, while
	 * readUser reads the columns by name.
	 */
	private static final String USER_COLUMNS = "id_c, customer_id_c, name_c, password_c, role_c, validated_c, suspended_c, "
			+ "display_name_c, phone_c, address_c, post_code_c, post_local_code_c, language_c, time_offset_c, time_zone_id_c, "
			+ "register_date_c, last_login_c, password_expire_c";

	/**
	 * The id becomes getCustomerID(), which every query below puts in its customer_id_c condition.
	 */
	public UserDao(long customerID) {
		super(customerID);
	}

	public User getUser(long id) {
		return findUser("id_c=?", id);
	}

	public User getUser(String name) {
		return findUser("name_c=?", name);
	}

	/** The user of this customer that has the address among its e-mail addresses. */
	public User getUserByEmail(String email) {
		return findUser("id_c IN (SELECT user_id_c FROM fm_user_email WHERE email_c=?)", email);
	}

	/**
	 * The where fragment must hold exactly one placeholder, bound as parameter 2 after the
	 * customer id. Only the first matching row is read. The result is null both when nothing
	 * matches and when SQL fails.
	 */
	private User findUser(String where, Object value) {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			// For getUserByEmail the subquery does not filter by customer, but the outer
			// customer_id_c condition still keeps the result within this customer.
			ps = conn.prepareStatement("SELECT " + USER_COLUMNS + " FROM user_t WHERE customer_id_c=? AND " + where);
			ps.setLong(1, getCustomerID());
			ps.setObject(2, value);
			rs = ps.executeQuery();
			if (rs.next()) {
				User user = readUser(rs);
				// Addresses are read on the same connection before the finally block closes it.
				readEmails(conn, user);
				return user;
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, ps, rs);
		}
		return null;
	}

	private User readUser(ResultSet rs) throws SQLException {
		User user = new User();
		user.setId(rs.getLong("id_c"));
		user.setCustomerID(rs.getLong("customer_id_c"));
		user.setName(rs.getString("name_c"));
		user.setPassword(rs.getString("password_c"));
		user.setRole(rs.getInt("role_c"));
		// The flags are stored as integers, and any value other than 1 reads as false.
		user.setValidated(rs.getInt("validated_c") == 1);
		user.setSuspended(rs.getInt("suspended_c") == 1);
		user.setDisplayName(rs.getString("display_name_c"));
		user.setPhone(rs.getString("phone_c"));
		user.setAddress(rs.getString("address_c"));
		user.setPostCode(rs.getString("post_code_c"));
		user.setPostLocalCode(rs.getString("post_local_code_c"));
		user.setLanguage(rs.getString("language_c"));
		user.setTimezoneOffset(rs.getInt("time_offset_c"));
		user.setTimezoneID(rs.getString("time_zone_id_c"));
		user.setRegisterDate(rs.getTimestamp("register_date_c"));
		user.setLastLogin(rs.getTimestamp("last_login_c"));
		user.setPasswordExpireTime(rs.getLong("password_expire_c"));
		return user;
	}

	private void readEmails(Connection conn, User user) throws SQLException {
		List<UserEmail> emails = getUserEmails(conn, user.getId());
		user.setEmails(emails);
		// With no addresses, the primary address is left unset, and send-style callers that need
		// it get nothing to mail to.
		if (!emails.isEmpty()) {
			// the primary address comes first
			user.setPrimaryEmail(emails.get(0));
		}
	}

	/**
	 * The agents (root, admins and technicians) of a customer.
	 */
	public List<User> getAllTechnicians(long customerId) {
		return getAllTechnicians(customerId, true);
	}

	/**
	 * role_c<3 selects roles 0, 1 and 2. The customerId argument, not the constructor's customer,
	 * filters the users. With includeSuspended false, users whose suspended_c is not 0 are left
	 * out.
	 */
	public List<User> getAllTechnicians(long customerId, boolean includeSuspended) {
		List<User> users = new ArrayList<User>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			ps = conn.prepareStatement("SELECT " + USER_COLUMNS + " FROM user_t WHERE customer_id_c=? AND role_c<3"
					+ (includeSuspended ? "" : " AND suspended_c=0") + " ORDER BY name_c");
			ps.setLong(1, customerId);
			rs = ps.executeQuery();
			while (rs.next()) {
				users.add(readUser(rs));
			}
			// Addresses are loaded only after the whole result set has been read, so only one
			// result set is open on the connection at a time.
			for (User user : users) {
				readEmails(conn, user);
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, ps, rs);
		}
		// On an SQL error, the users read before the failure are still returned.
		return users;
	}

	public User addUser(User user) {
		return addUser(user, null);
	}

	/**
	 * Adds a user; a user keeps an id given to it (copied technicians of sub customers), else gets a new one.
	 * Returns null when the user cannot be stored.
	 */
	public User addUser(User user, User operator) {
		// This check uses the name within this customer. A duplicate throws ClientException, which
		// the SQLException handler does not catch, so it reaches the caller.
		if (getUser(user.getName()) != null) {
			throw new ClientException(ServerUtils.createErrorMessage("user", user.getName(), "Already_exists"));
		}
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getConnection();
			// An id of 0 or less means "new": for example, bulkAddUsers sets -1 so that a fresh id
			// is drawn here. A positive id is kept as given.
			if (user.getId() <= 0) {
				user.setId(Dao.nextID());
			}
			user.setCustomerID(getCustomerID());
			ps = conn.prepareStatement("INSERT INTO user_t (" + USER_COLUMNS + ") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			ps.setLong(1, user.getId());
			ps.setLong(2, getCustomerID());
			ps.setString(3, user.getName());
			ps.setString(4, user.getPassword());
			ps.setInt(5, user.getRole());
			ps.setInt(6, user.isValidated() ? 1 : 0);
			ps.setInt(7, user.isSuspended() ? 1 : 0);
			ps.setString(8, user.getDisplayName());
			ps.setString(9, user.getPhone());
			ps.setString(10, user.getAddress());
			ps.setString(11, user.getPostCode());
			ps.setString(12, user.getPostLocalCode());
			ps.setString(13, user.getLanguage());
			ps.setInt(14, user.getTimezoneOffset());
			ps.setString(15, user.getTimezoneID());
			// A missing registration date defaults to now. A missing last login is stored as SQL
			// NULL.
			ps.setTimestamp(16, new Timestamp(user.getRegisterDate() == null ? System.currentTimeMillis() : user.getRegisterDate().getTime()));
			ps.setTimestamp(17, user.getLastLogin() == null ? null : new Timestamp(user.getLastLogin().getTime()));
			ps.setLong(18, user.getPasswordExpireTime());
			ps.executeUpdate();

			// The first address in the list is stored as primary and all the later ones as not
			// primary. An existing id on a UserEmail is replaced inside insertEmail.
			if (user.getEmails() != null) {
				boolean primary = true;
				for (UserEmail email : user.getEmails()) {
					email.setCustomerID(getCustomerID());
					email.setUser(user.getId());
					insertEmail(conn, email, primary);
					primary = false;
				}
			}
			// Runs after the user row exists, so the membership rows refer to a stored user id.
			writeMembership(conn, user);
			return user;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, ps, null);
		}
		// Null is returned only after an SQL error. Any rows written before that error are not
		// removed here.
		return null;
	}

	private void writeMembership(Connection conn, User user) throws SQLException {
		PreparedStatement ps = null;
		try {
			// A null list leaves the memberships unchanged. An empty list removes every membership
			// in this customer's groups and adds none.
			if (user.getGroups() != null) {
				// Only memberships in groups of this customer are removed. For example, a user in
				// group 5 of this customer and group 9 of another customer keeps the group 9 row.
				ps = conn.prepareStatement("DELETE FROM fm_user_group WHERE USER_id_C=? AND GROUP_ID_C IN (SELECT ID_C FROM fm_group WHERE CUSTOMER_ID_C=?)");
				ps.setLong(1, user.getId());
				ps.setLong(2, getCustomerID());
				ps.executeUpdate();
				ps.close();
				ps = conn.prepareStatement("INSERT INTO fm_user_group (USER_id_C, GROUP_ID_C) VALUES(?,?)");
				for (com.fentenia.data.Group g : user.getGroups()) {
					ps.setLong(1, user.getId());
					ps.setLong(2, g.getID());
					ps.executeUpdate();
				}
				ps.close();
			}
			// Organizations follow the same rules as groups: null keeps them, and a list replaces
			// this customer's organizations.
			if (user.getOrganizations() != null) {
				ps = conn.prepareStatement("DELETE FROM fm_user_organization WHERE user_id_c=? AND organization_id_c IN (SELECT id_c FROM fm_organization WHERE customer_id_c=?)");
				ps.setLong(1, user.getId());
				ps.setLong(2, getCustomerID());
				ps.executeUpdate();
				ps.close();
				ps = conn.prepareStatement("INSERT INTO fm_user_organization (user_id_c, organization_id_c) VALUES(?,?)");
				for (com.fentenia.data.Organization o : user.getOrganizations()) {
					ps.setLong(1, user.getId());
					ps.setLong(2, o.getId());
					ps.executeUpdate();
				}
			}
		} finally {
			DBUtils.close(null, ps, null);
		}
	}

	/**
	 * Adds the users that do not exist yet; with updateExisting, updates the ones that do (found by name).
	 */
	public void bulkAddUsers(List<User> users, boolean updateExisting) {
		// Users are matched by name only. A ClientException from one user is logged and the loop
		// goes on, but SQL failures inside addUser or modifyUser only show as a null result that
		// is ignored here.
		if (users == null) {
			return;
		}
		for (User user : users) {
			try {
				User existing = getUser(user.getName());
				if (existing == null) {
					// Forces addUser to draw a new id, so an id carried in the imported object is
					// never reused.
					user.setId(-1);
					addUser(user, null);
				} else if (updateExisting) {
					// modifyUser finds the row by id, so the existing user's id is copied in.
					user.setId(existing.getId());
					modifyUser(user);
				}
			} catch (ClientException e) {
				_logger.error("", e);
			}
		}
	}

	public User modifyUser(User user) {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getConnection();
			// Name, password, addresses, registration date and last login are not touched here.
			// The password changes through changePassword and last login through updateLastLogin.
			ps = conn.prepareStatement("UPDATE user_t SET role_c=?, validated_c=?, suspended_c=?, display_name_c=?, phone_c=?, address_c=?, "
					+ "post_code_c=?, post_local_code_c=?, language_c=?, time_offset_c=?, time_zone_id_c=?, password_expire_c=? "
					+ "WHERE customer_id_c=? AND id_c=?");
			ps.setInt(1, user.getRole());
			ps.setInt(2, user.isValidated() ? 1 : 0);
			ps.setInt(3, user.isSuspended() ? 1 : 0);
			ps.setString(4, user.getDisplayName());
			ps.setString(5, user.getPhone());
			ps.setString(6, user.getAddress());
			ps.setString(7, user.getPostCode());
			ps.setString(8, user.getPostLocalCode());
			ps.setString(9, user.getLanguage());
			ps.setInt(10, user.getTimezoneOffset());
			ps.setString(11, user.getTimezoneID());
			ps.setLong(12, user.getPasswordExpireTime());
			ps.setLong(13, getCustomerID());
			ps.setLong(14, user.getId());
			// Memberships are rewritten only when exactly one row matched this customer and id.
			// Otherwise null is returned and nothing else changes.
			if (ps.executeUpdate() == 1) {
				writeMembership(conn, user);
				return user;
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, ps, null);
		}
		return null;
	}

	public User changePassword(User user) {
		return updateColumn("password_c", user.getPassword(), "id_c", user.getId()) ? user : null;
	}

	public boolean updatePhoto(String name, String photoURL) {
		return updateColumn("photo_c", photoURL, "name_c", name);
	}

	public boolean updateLastLogin(long userID) {
		return updateColumn("last_login_c", new Timestamp(System.currentTimeMillis()), "id_c", userID);
	}

	/**
	 * The column names are placed into the SQL text, while value and key are bound as parameters.
	 * The callers here pass fixed column names. The result is true only when exactly one row of
	 * this customer matched.
	 */
	private boolean updateColumn(String column, Object value, String keyColumn, Object key) {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getConnection();
			ps = conn.prepareStatement("UPDATE user_t SET " + column + "=? WHERE customer_id_c=? AND " + keyColumn + "=?");
			ps.setObject(1, value);
			ps.setLong(2, getCustomerID());
			ps.setObject(3, key);
			return ps.executeUpdate() == 1;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, ps, null);
		}
		return false;
	}

	public boolean deleteUser(User user) {
		return deleteUser(user, null);
	}

	public boolean deleteUser(User user, User operator) {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getConnection();
			// Rows that refer to the user are deleted first and the user_t row last. The group and
			// organization deletes are limited to this customer's groups and organizations.
			String[] sqls = {"DELETE FROM fm_user_email WHERE customer_id_c=? AND user_id_c=?",
					"DELETE FROM fm_personal_pref WHERE customer_id_c=? AND user_id_c=?",
					"DELETE FROM fm_user_group WHERE GROUP_ID_C IN (SELECT ID_C FROM fm_group WHERE CUSTOMER_ID_C=?) AND USER_id_C=?",
					"DELETE FROM fm_user_organization WHERE organization_id_c IN (SELECT id_c FROM fm_organization WHERE customer_id_c=?) AND user_id_c=?",
					"DELETE FROM user_t WHERE customer_id_c=? AND id_c=?"};
			int deleted = 0;
			for (String sql : sqls) {
				ps = conn.prepareStatement(sql);
				ps.setLong(1, getCustomerID());
				ps.setLong(2, user.getId());
				// Only the count of the last statement, the user_t delete, survives the loop. For
				// example, a user with three addresses yields counts 3, 0, 0, 0, 1 and returns
				// true.
				deleted = ps.executeUpdate();
				ps.close();
			}
			return deleted == 1;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, ps, null);
		}
		return false;
	}

	public boolean deleteUsers(List<User> users) {
		boolean ok = true;
		for (User user : users) {
			// The &= does not short-circuit, so every user is attempted even after a failure. The
			// result is true only if all deletions succeeded.
			ok &= deleteUser(user);
		}
		return ok;
	}

	public List<UserEmail> getUserEmails(long userID) {
		Connection conn = null;
		try {
			conn = getConnection();
			return getUserEmails(conn, userID);
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, null, null);
		}
		// Returns an empty list, not null, after an SQL error, so callers can iterate without a
		// null check.
		return new ArrayList<UserEmail>();
	}

	private List<UserEmail> getUserEmails(Connection conn, long userID) throws SQLException {
		List<UserEmail> emails = new ArrayList<UserEmail>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// primary_c DESC puts the primary address (1) before the others (0), and id_c orders
			// the rest. readEmails relies on this order.
			ps = conn.prepareStatement("SELECT id_c, email_c FROM fm_user_email WHERE customer_id_c=? AND user_id_c=? ORDER BY primary_c DESC, id_c");
			ps.setLong(1, getCustomerID());
			ps.setLong(2, userID);
			rs = ps.executeQuery();
			while (rs.next()) {
				UserEmail email = new UserEmail();
				email.setID(rs.getLong("id_c"));
				email.setEmail(rs.getString("email_c"));
				email.setCustomerID(getCustomerID());
				email.setUser(userID);
				emails.add(email);
			}
		} finally {
			DBUtils.close(null, ps, rs);
		}
		return emails;
	}

	/** Marks an address of a user validated; false when the user has no such address. */
	public boolean validateEmail(long userID, String email) {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getConnection();
			ps = conn.prepareStatement("UPDATE fm_user_email SET validated_c=1 WHERE customer_id_c=? AND user_id_c=? AND email_c=?");
			ps.setLong(1, getCustomerID());
			ps.setLong(2, userID);
			ps.setString(3, email);
			// Only an exact, case-sensitive-as-the-database match of the address for this user
			// counts, and only a single updated row returns true.
			return ps.executeUpdate() == 1;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, ps, null);
		}
		return false;
	}

	/**
	 * Adds an address to a user; the first address of a user becomes the primary one.
	 */
	public UserEmail addUserEmail(UserEmail email) throws Exception {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			// The duplicate check covers all of this customer's users, not only the owner. An
			// address held by anyone else in the customer throws ClientException.
			ps = conn.prepareStatement("SELECT user_id_c FROM fm_user_email WHERE customer_id_c=? AND email_c=?");
			ps.setLong(1, getCustomerID());
			ps.setString(2, email.getEmail());
			rs = ps.executeQuery();
			if (rs.next()) {
				throw new ClientException(ServerUtils.createErrorMessage("email", email.getEmail(), "Already_exists"));
			}
			email.setCustomerID(getCustomerID());
			// The address becomes primary only when its user has no address yet. The lookup runs
			// on the same connection before the insert.
			insertEmail(conn, email, getUserEmails(conn, email.getUser()).isEmpty());
			return email;
		} finally {
			DBUtils.close(conn, ps, rs);
		}
	}

	private void insertEmail(Connection conn, UserEmail email, boolean primary) throws SQLException {
		PreparedStatement ps = null;
		try {
			// A fresh id is always drawn, so the caller's UserEmail gets its stored id back
			// through this object.
			email.setID(Dao.nextID());
			ps = conn.prepareStatement("INSERT INTO fm_user_email (id_c, customer_id_c, user_id_c, email_c, primary_c) VALUES(?,?,?,?,?)");
			ps.setLong(1, email.getID());
			ps.setLong(2, getCustomerID());
			ps.setLong(3, email.getUser());
			ps.setString(4, email.getEmail());
			ps.setInt(5, primary ? 1 : 0);
			ps.executeUpdate();
		} finally {
			DBUtils.close(null, ps, null);
		}
	}

	/**
	 * Removes an address of a user; the primary address stays.
	 */
	public boolean deleteUserEmail(UserEmail email) {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getConnection();
			// The primary_c=0 condition makes deleting the primary address match no row, so false
			// is returned. The same happens for an id not owned by the user.
			ps = conn.prepareStatement("DELETE FROM fm_user_email WHERE customer_id_c=? AND user_id_c=? AND id_c=? AND primary_c=0");
			ps.setLong(1, getCustomerID());
			ps.setLong(2, email.getUser());
			ps.setLong(3, email.getID());
			return ps.executeUpdate() == 1;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, ps, null);
		}
		return false;
	}

	public boolean setPrimaryEmail(UserEmail email) {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getConnection();
			// One statement sets primary_c to 1 on the chosen address and 0 on all the user's
			// others. The EXISTS clause makes it change nothing when the id does not belong to
			// this user, which returns false.
			ps = conn.prepareStatement("UPDATE fm_user_email SET primary_c=CASE WHEN id_c=? THEN 1 ELSE 0 END WHERE customer_id_c=? AND user_id_c=? "
					+ "AND EXISTS (SELECT 1 FROM (SELECT id_c FROM fm_user_email WHERE id_c=? AND user_id_c=?) e)");
			ps.setLong(1, email.getID());
			ps.setLong(2, getCustomerID());
			ps.setLong(3, email.getUser());
			ps.setLong(4, email.getID());
			ps.setLong(5, email.getUser());
			return ps.executeUpdate() > 0;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, ps, null);
		}
		return false;
	}

	/** Stores a new draft of the user, or (update) the user's draft of the same id; its data as XML. Null on none. */
	public Draft addDraft(long userID, Draft draft, boolean update) {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getConnection();
			// An update keeps the draft's own id, while an insert draws a new one. Both statements
			// list their parameters in the same order (type, name, data, date, id, customer,
			// user), so one set of bindings below serves either.
			if (update) {
				ps = conn.prepareStatement("UPDATE fm_draft SET type_c=?, name_c=?, data_c=?, date_c=? WHERE id_c=? AND customer_id_c=? AND user_id_c=?");
			} else {
				draft.setID(nextID());
				ps = conn.prepareStatement("INSERT INTO fm_draft (type_c, name_c, data_c, date_c, id_c, customer_id_c, user_id_c) VALUES (?,?,?,?,?,?,?)");
			}
			ps.setInt(1, draft.getType());
			ps.setString(2, draft.getName());
			ps.setString(3, ObjectXMLConvertor.getInstance().toXML(draft.getData()));
			// The date is set to now on every save, which is the order getDrafts uses.
			ps.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			ps.setLong(5, draft.getID());
			ps.setLong(6, getCustomerID());
			ps.setLong(7, userID);
			// For an update, no matching draft of this user gives 0 rows and so null.
			return ps.executeUpdate() > 0 ? draft : null;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, ps, null);
		}
		return null;
	}

	/** The user's drafts, newest first. */
	public List<Draft> getDrafts(long userID) {
		List<Draft> drafts = new ArrayList<Draft>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			// Newest first by the date_c that addDraft refreshes on each save. Data is turned back
			// from XML for each row.
			ps = conn.prepareStatement("SELECT id_c, type_c, name_c, data_c FROM fm_draft WHERE customer_id_c=? AND user_id_c=? ORDER BY date_c DESC");
			ps.setLong(1, getCustomerID());
			ps.setLong(2, userID);
			rs = ps.executeQuery();
			while (rs.next()) {
				Draft draft = new Draft();
				draft.setID(rs.getLong("id_c"));
				draft.setType(rs.getInt("type_c"));
				draft.setName(rs.getString("name_c"));
				draft.setData((java.io.Serializable) ObjectXMLConvertor.getInstance().fromXML(rs.getString("data_c")));
				drafts.add(draft);
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, ps, rs);
		}
		return drafts;
	}
}
