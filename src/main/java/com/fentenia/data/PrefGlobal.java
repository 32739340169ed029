package com.fentenia.data;

import java.io.Serializable;

/**
 * The preferences of a customer, in three sections that are stored apart (fm_global_pref type 0, 1 and 2):
 * general, permission and customer settings. A new object has all three sections, empty. The single sign-on
 * setting is part of the customer settings.
 */
public class PrefGlobal implements Serializable {
	private static final long serialVersionUID = 1L;

	private PrefGeneral prefGeneral = new PrefGeneral();
	private PrefPermission prefPermission = new PrefPermission();
	private PrefCustomerSettings prefCustomerSettings = new PrefCustomerSettings();

	public PrefGlobal() {
	}

	public PrefGeneral getPrefGeneral() {
		return prefGeneral;
	}

	public void setPrefGeneral(PrefGeneral prefGeneral) {
		this.prefGeneral = prefGeneral;
	}

	public PrefPermission getPrefPermission() {
		return prefPermission;
	}

	public void setPrefPermission(PrefPermission prefPermission) {
		this.prefPermission = prefPermission;
	}

	public PrefCustomerSettings getPrefCustomerSettings() {
		return prefCustomerSettings;
	}

	public void setPrefCustomerSettings(PrefCustomerSettings prefCustomerSettings) {
		this.prefCustomerSettings = prefCustomerSettings;
	}

	/**
	 * @return the single sign-on setting of the customer settings, or null when there is none
	 */
	public SsoSetting getSsoSetting() {
		return prefCustomerSettings == null ? null : prefCustomerSettings.getSsoSetting();
	}

	/**
	 * General section: the priority of new tickets and the web client end users get ("struts" for the plain pages).
	 */
	public static class PrefGeneral implements Serializable {
		private static final long serialVersionUID = 1L;

		private short defaultPriority;
		private String endUserWebClient;

		public PrefGeneral() {
		}

		public short getDefaultPriority() {
			return defaultPriority;
		}

		public void setDefaultPriority(short defaultPriority) {
			this.defaultPriority = defaultPriority;
		}

		public String getEndUserWebClient() {
			return endUserWebClient;
		}

		public void setEndUserWebClient(String endUserWebClient) {
			this.endUserWebClient = endUserWebClient;
		}
	}

	/**
	 * Permission section of the customer.
	 */
	public static class PrefPermission implements Serializable {
		private static final long serialVersionUID = 1L;

		public PrefPermission() {
		}
	}

	/**
	 * Customer settings section: whether anyone may register as an end user, and the single sign-on setting.
	 */
	public static class PrefCustomerSettings implements Serializable {
		private static final long serialVersionUID = 1L;

		private boolean openRegister;
		private SsoSetting ssoSetting;

		public PrefCustomerSettings() {
		}

		public boolean enableOpenRegister() {
			return openRegister;
		}

		public void setEnableOpenRegister(boolean openRegister) {
			this.openRegister = openRegister;
		}

		public SsoSetting getSsoSetting() {
			return ssoSetting;
		}

		public void setSsoSetting(SsoSetting ssoSetting) {
			this.ssoSetting = ssoSetting;
		}
	}
}
