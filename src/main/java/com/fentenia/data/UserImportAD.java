package com.fentenia.data;

import java.io.Serializable;

/**
 * Import of users from a directory server (Active Directory / LDAP).
 */
public class UserImportAD implements Serializable {
	private static final long serialVersionUID = 1L;

	public UserImportAD() {
	}

	/**
	 * Options of a directory import.
	 */
	public static class UserImportAdOption implements Serializable {
		private static final long serialVersionUID = 1L;

		private boolean updateExistingUsers;

		public UserImportAdOption() {
		}

		public boolean updateExistingUsers() {
			return updateExistingUsers;
		}

		public void setUpdateExistingUsers(boolean updateExistingUsers) {
			this.updateExistingUsers = updateExistingUsers;
		}
	}
}
