package com.fentenia.data;

import java.io.Serializable;

/**
 * Import of users from a CSV file.
 */
public class UserImportCsv implements Serializable {
	private static final long serialVersionUID = 1L;

	public UserImportCsv() {
	}

	/**
	 * Options of a CSV import: the delimiter (a comma unless set) and whether users that exist
	 * already are updated.
	 */
	public static class UserImportCsvOption implements Serializable {
		private static final long serialVersionUID = 1L;

		private char delimiterChar = ',';
		private boolean updateExistingUsers;

		public UserImportCsvOption() {
		}

		public char getDelimiterChar() {
			return delimiterChar;
		}

		public void setDelimiterChar(char delimiterChar) {
			this.delimiterChar = delimiterChar;
		}

		public boolean updateExistingUsers() {
			return updateExistingUsers;
		}

		public void setUpdateExistingUsers(boolean updateExistingUsers) {
			this.updateExistingUsers = updateExistingUsers;
		}
	}
}
