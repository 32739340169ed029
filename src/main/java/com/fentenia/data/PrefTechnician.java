package com.fentenia.data;

import java.io.Serializable;

/**
 * The preferences of a technician: the personal ones and the permission that limits which tickets the technician
 * sees.
 */
public class PrefTechnician extends PrefPersonal {
	private static final long serialVersionUID = 1L;

	private PrefPermission prefPermission;

	public PrefTechnician() {
	}

	public PrefPermission getPrefPermission() {
		return prefPermission;
	}

	public void setPrefPermission(PrefPermission prefPermission) {
		this.prefPermission = prefPermission;
	}

	/**
	 * The ticket permission of one technician (fm_personal_pref.pref_permission_c).
	 */
	public static class PrefPermission implements Serializable {
		private static final long serialVersionUID = 1L;

		public PrefPermission() {
		}
	}

	/**
	 * The tab shown at start-up, by key ("t_dashboard", "t_ticket", ...).
	 */
	public static class PrefTechStartUpTab implements Serializable {
		private static final long serialVersionUID = 1L;

		private String startUpTab;

		public PrefTechStartUpTab() {
		}

		public String getStartUpTab() {
			return startUpTab;
		}

		public void setStartUpTab(String startUpTab) {
			this.startUpTab = startUpTab;
		}
	}
}
