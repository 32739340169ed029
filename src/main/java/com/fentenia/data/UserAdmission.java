package com.fentenia.data;

import java.io.Serializable;

/**
 * Who may write to the help desk by mail: the entries of a customer's white or black list.
 */
public class UserAdmission implements Serializable {
	private static final long serialVersionUID = 1L;

	public UserAdmission() {
	}

	/**
	 * A list entry: an address or a domain; type 0 whitelist, 1 blacklist.
	 */
	public static class WBData implements Serializable {
		private static final long serialVersionUID = 1L;

		private long id;
		private String value;
		private int type;

		public WBData() {
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}
	}
}
