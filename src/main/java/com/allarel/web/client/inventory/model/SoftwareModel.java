package com.allarel.web.client.inventory.model;

import com.allarel.inventory.CustomerSoftwareInfo;
import com.extjs.gxt.ui.client.data.BaseModel;

/**
 * A software of the customer: name, version, manufacturer, licence count and number of installs.
 */
public class SoftwareModel extends BaseModel {
	private static final long serialVersionUID = 1L;

	public SoftwareModel(CustomerSoftwareInfo o) {
		set("name", o.getSoftware().getName());
		set("version", o.getSoftware().getVersion());
		set("manufacturer", o.getSoftware().getManufacturer());
		set("licenseCount", o.getLicenseCount());
		set("count", o.getCount());
	}
}
