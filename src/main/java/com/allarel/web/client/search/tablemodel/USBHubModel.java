package com.allarel.web.client.search.tablemodel;

import com.allarel.inventory.InventoryObject;
import com.extjs.gxt.ui.client.data.BaseModel;

import java.util.HashMap;

/**
 * A USB hub row of the search result grid: the properties of the inventory object.
 */
public class USBHubModel extends BaseModel {
	private static final long serialVersionUID = 1L;

	public USBHubModel(InventoryObject o) {
		super(new HashMap<String, Object>(o.getProperties()));
	}
}
