package com.common.server;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.NamingException;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Base of the DAOs: ids, the global properties (property_t), record counts, time zone offsets and the
 * reversible encoding of stored passwords (SMTP accounts).
 */
public class Dao {
	protected static Log _logger = LogFactory.getLog(Dao.class);

	/** Key of the stored-password encoding (AES); the passwords must be readable again to log in to the SMTP server. */
	private static final byte[] PASSWORD_KEY = "common.smtp.key!".getBytes(StandardCharsets.UTF_8);

	/**
	 * A new id, distinct from every id given before (also by other servers on the same database), from the
	 * AUTO_INCREMENT of id_sequence_t, which starts at 1000000000000000.
	 */
	public static long nextID() {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = DBUtils.getConnection();
			pstmt = conn.prepareStatement("INSERT INTO id_sequence_t () VALUES ()", Statement.RETURN_GENERATED_KEYS);
			pstmt.executeUpdate();
			rs = pstmt.getGeneratedKeys();
			rs.next();
			long id = rs.getLong(1);
			rs.close();
			pstmt.close();
			// only the counter matters: the row is dropped again
			pstmt = conn.prepareStatement("DELETE FROM id_sequence_t WHERE id_c=?");
			pstmt.setLong(1, id);
			pstmt.executeUpdate();
			return id;
		} catch (NamingException e) {
			throw new IllegalStateException("no id", e);
		} catch (SQLException e) {
			throw new IllegalStateException("no id", e);
		} finally {
			DBUtils.close(conn, pstmt, rs);
		}
	}

	/** The value of a global property, null when it is not set. */
	public static String getProperty(String key) throws NamingException, SQLException {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = DBUtils.getConnection();
			pstmt = conn.prepareStatement("SELECT value_c FROM property_t WHERE name_c=?");
			pstmt.setString(1, key);
			rs = pstmt.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			DBUtils.close(conn, pstmt, rs);
		}
	}

	/** Sets (adds or replaces) a global property. */
	public static void setProperty(String key, String value) throws NamingException, SQLException {
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = DBUtils.getConnection();
			pstmt = conn.prepareStatement("INSERT INTO property_t (name_c, value_c) VALUES (?,?) ON DUPLICATE KEY UPDATE value_c=VALUES(value_c)");
			pstmt.setString(1, key);
			pstmt.setString(2, value);
			pstmt.executeUpdate();
		} finally {
			DBUtils.close(conn, pstmt, null);
		}
	}

	/** Runs a count query and gives its first column; the statement is left to the caller to close. */
	public static int getRecordCount(PreparedStatement pstmt) throws SQLException {
		ResultSet rs = pstmt.executeQuery();
		try {
			return rs.next() ? rs.getInt(1) : 0;
		} finally {
			rs.close();
		}
	}

	/** A raw offset in ms as an SQL time zone offset, e.g. 28800000 as "+08:00", -16200000 as "-04:30". */
	public static String getTzInHour(int rawOffset) {
		int minutes = Math.abs(rawOffset) / 60000;
		int h = minutes / 60, m = minutes % 60;
		return (rawOffset < 0 ? "-" : "+") + (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;
	}

	public static String encryptPassword(String password) {
		if (password == null)
			return null;
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(PASSWORD_KEY, "AES"));
			return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The password stored by encryptPassword; null (with a warning naming the caller) when it cannot be read. */
	public static String decryptPassword(String encrypted, String caller) {
		if (encrypted == null)
			return null;
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(PASSWORD_KEY, "AES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			_logger.warn(caller + ": stored password cannot be read", e);
		} catch (IllegalArgumentException e) {
			_logger.warn(caller + ": stored password cannot be read", e);
		}
		return null;
	}
}
