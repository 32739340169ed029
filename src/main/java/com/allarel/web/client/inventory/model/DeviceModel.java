/*
 * Wraps a Device's property map as a GXT BaseModel for grids; the map is first copied into a new
 * HashMap, so the Device's own map is never handed to the model.
 */
package com.allarel.web.client.inventory.model;

import com.allarel.inventory.Device;
import com.extjs.gxt.ui.client.data.BaseModel;

import java.util.HashMap;

/**
 * A device of the inventory: its properties.
 */
public class DeviceModel extends BaseModel {
	private static final long serialVersionUID = 1L;

	public DeviceModel(Device o) {
		super(new HashMap<String, Object>(o.getProperties()));
	}
}
