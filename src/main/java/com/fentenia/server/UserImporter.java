package com.fentenia.server;

import com.common.server.CommonServlet;
import com.fentenia.data.User;
import com.fentenia.data.UserImportAD.UserImportAdOption;
import com.fentenia.data.UserImportCsv.UserImportCsvOption;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.supercsv.exception.SuperCsvException;
import org.supercsv.io.CsvMapReader;
import org.supercsv.prefs.CsvPreference;

/**
 * Reads the users to import into a customer: from a CSV file whose first row names the columns (name, displayName,
 * email, phone, role; name is required, role is 1 admin, 2 technician or 3 end user, the default), or from the user
 * accounts of the directory server (Active Directory over LDAP) set in the server's settings (ad.url, ad.base, ad.user,
 * ad.password). An existing user is updated with what the import gives only when the option asks for it. What cannot
 * be imported is told in the error message, a line each; the callers store the users (UserDao.bulkAddUsers).
 */
public class UserImporter {
	static Log _logger = LogFactory.getLog(UserImporter.class);

	private final long customerID;

	private UserImporter(long customerID) {
		this.customerID = customerID;
	}

	public static UserImporter getInstance(long customerID) {
		return new UserImporter(customerID);
	}

	/** The users of a CSV file on the server. */
	public List<User> doImport(String filePath, StringBuffer errMsg, UserImportCsvOption option) {
		try {
			InputStream in = new FileInputStream(filePath);
			try {
				return doImport(in, errMsg, option);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			_logger.error(filePath, e);
			errMsg.append(e.getMessage()).append('\n');
			return new ArrayList<User>();
		}
	}

	/** The users of a CSV stream, its columns separated by the option's delimiter. */
	public List<User> doImport(InputStream in, StringBuffer errMsg, UserImportCsvOption option) throws IOException {
		List<User> users = new ArrayList<User>();
		CsvMapReader reader = new CsvMapReader(new InputStreamReader(in, "UTF-8"),
				new CsvPreference.Builder('"', option.getDelimiterChar(), "\n").build());
		String[] header = reader.getHeader(true);
		if (header == null) {
			errMsg.append("The file is empty\n");
			return users;
		}
		for (int i = 0; i < header.length; i++) {
			header[i] = header[i] == null ? null : header[i].trim().toLowerCase();
		}
		while (true) {
			Map<String, String> row;
			try {
				row = reader.read(header);
			} catch (SuperCsvException e) {
				errMsg.append("Line ").append(reader.getLineNumber()).append(": ").append(header.length).append(" columns expected\n");
				continue;
			}
			if (row == null)
				return users;
			add(users, errMsg, option.updateExistingUsers(), "Line " + reader.getLineNumber(), row.get("name"),
					row.get("displayname"), row.get("email"), row.get("phone"), row.get("role"));
		}
	}

	/** The user accounts (not computers) below the directory's base, named by their account name. */
	public List<User> doImport(UserImportAdOption option, StringBuffer errMsg) {
		List<User> users = new ArrayList<User>();
		CommonServlet.Config config = CommonServlet.getConfig();
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, config.getAdUrl());
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, config.getAdUser());
		env.put(Context.SECURITY_CREDENTIALS, config.getAdPassword());
		try {
			DirContext ctx = new InitialDirContext(env);
			try {
				SearchControls controls = new SearchControls();
				controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				controls.setReturningAttributes(new String[] {"sAMAccountName", "displayName", "mail", "telephoneNumber"});
				NamingEnumeration<SearchResult> results = ctx.search(config.getAdBase(), "(&(objectClass=user)(!(objectClass=computer)))", controls);
				while (results.hasMore()) {
					SearchResult result = results.next();
					Attributes attrs = result.getAttributes();
					add(users, errMsg, option.updateExistingUsers(), result.getNameInNamespace(), value(attrs, "sAMAccountName"),
							value(attrs, "displayName"), value(attrs, "mail"), value(attrs, "telephoneNumber"), null);
				}
			} finally {
				ctx.close();
			}
		} catch (NamingException e) {
			_logger.error("", e);
			errMsg.append("Directory server ").append(config.getAdUrl()).append(": ").append(e.getMessage()).append('\n');
		}
		return users;
	}

	private static String value(Attributes attrs, String id) throws NamingException {
		Attribute attr = attrs.get(id);
		return attr == null ? null : (String) attr.get();
	}

	/** Adds the user of one row or entry, or tells in errMsg (at where) why it is left out. */
	private void add(List<User> users, StringBuffer errMsg, boolean updateExisting, String where, String name,
			String displayName, String emails, String phone, String role) {
		if (name == null || name.trim().length() == 0) {
			errMsg.append(where).append(": no user name\n");
			return;
		}
		name = name.trim();
		User user = DaoManager.getInstance().getUserDao(customerID).getUser(name);
		if (user != null && !updateExisting) {
			errMsg.append(where).append(": user ").append(name).append(" exists\n");
			return;
		}
		if (user == null) {
			user = new User();
			user.setName(name);
			user.setDisplayName(name);
			user.setRole(3);
		}
		if (role != null && role.trim().length() > 0) {
			if (!role.trim().matches("[123]")) {
				errMsg.append(where).append(": role ").append(role).append(" is not 1, 2 or 3\n");
				return;
			}
			user.setRole(Integer.parseInt(role.trim()));
		}
		if (displayName != null)
			user.setDisplayName(displayName);
		if (emails != null)
			user.setEmails(emails);
		if (phone != null)
			user.setPhone(phone);
		user.setCustomerID(customerID);
		users.add(user);
	}
}
