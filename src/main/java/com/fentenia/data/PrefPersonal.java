package com.fentenia.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The preferences of one user, in three sections that are stored apart (fm_personal_pref): general, appearance
 * and dashboard. A new object has all three sections, empty.
 */
public class PrefPersonal implements Serializable {
	private static final long serialVersionUID = 1L;

	private PrefGeneral prefGeneral = new PrefGeneral();
	private PrefAppearance prefAppearance = new PrefAppearance();
	private PrefDashboard prefDashboard = new PrefDashboard();

	public PrefPersonal() {
	}

	public PrefGeneral getPrefGeneral() {
		return prefGeneral;
	}

	public void setPrefGeneral(PrefGeneral prefGeneral) {
		this.prefGeneral = prefGeneral;
	}

	public PrefAppearance getPrefAppearance() {
		return prefAppearance;
	}

	public void setPrefAppearance(PrefAppearance prefAppearance) {
		this.prefAppearance = prefAppearance;
	}

	public PrefDashboard getPrefDashboard() {
		return prefDashboard;
	}

	public void setPrefDashboard(PrefDashboard prefDashboard) {
		this.prefDashboard = prefDashboard;
	}

	/**
	 * General section: the signature appended to replies.
	 */
	public static class PrefGeneral implements Serializable {
		private static final long serialVersionUID = 1L;

		private String signature;

		public PrefGeneral() {
		}

		public String getSignature() {
			return signature;
		}

		public void setSignature(String signature) {
			this.signature = signature;
		}
	}

	/**
	 * Appearance section: the tab shown at start-up and the columns shown in the ticket and user lists.
	 */
	public static class PrefAppearance implements Serializable {
		private static final long serialVersionUID = 1L;

		private PrefTechnician.PrefTechStartUpTab startupTab;
		private PrefTicketColumns ticketColumns;
		private PrefUserColumns userColumns;

		public PrefAppearance() {
		}

		public PrefTechnician.PrefTechStartUpTab getStartupTab() {
			return startupTab;
		}

		public void setStartupTab(PrefTechnician.PrefTechStartUpTab startupTab) {
			this.startupTab = startupTab;
		}

		public PrefTicketColumns getTicketColumns() {
			return ticketColumns;
		}

		public void setTicketColumns(PrefTicketColumns ticketColumns) {
			this.ticketColumns = ticketColumns;
		}

		public PrefUserColumns getUserColumns() {
			return userColumns;
		}

		public void setUserColumns(PrefUserColumns userColumns) {
			this.userColumns = userColumns;
		}
	}

	/**
	 * Dashboard section: the portlets and where they sit.
	 */
	public static class PrefDashboard implements Serializable {
		private static final long serialVersionUID = 1L;

		private List<PortletConfig> portletConfigs = new ArrayList<PortletConfig>();

		public PrefDashboard() {
		}

		/**
		 * @return the list itself; changes to it change the preference
		 */
		public List<PortletConfig> getPortletConfigs() {
			return portletConfigs;
		}
	}

	/**
	 * The columns shown in the ticket list, by key ("c_subject", "c_status", ...).
	 */
	public static class PrefTicketColumns implements Serializable {
		private static final long serialVersionUID = 1L;

		private String[] columns;

		public PrefTicketColumns() {
		}

		public void setColumns(String[] columns) {
			this.columns = columns;
		}

		/**
		 * @return true when the column key is one of the shown columns
		 */
		public boolean contains(String column) {
			return PrefPersonal.contains(columns, column);
		}
	}

	/**
	 * The columns shown in the user list, by key ("c_name", "c_email", ...).
	 */
	public static class PrefUserColumns implements Serializable {
		private static final long serialVersionUID = 1L;

		private String[] columns;

		public PrefUserColumns() {
		}

		public void setColumns(String[] columns) {
			this.columns = columns;
		}

		/**
		 * @return true when the column key is one of the shown columns
		 */
		public boolean contains(String column) {
			return PrefPersonal.contains(columns, column);
		}
	}

	private static boolean contains(String[] columns, String column) {
		if (columns == null || column == null)
			return false;
		for (String c : columns) {
			if (column.equals(c))
				return true;
		}
		return false;
	}
}
