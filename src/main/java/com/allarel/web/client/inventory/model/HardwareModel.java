package com.allarel.web.client.inventory.model;

import com.allarel.inventory.Component;
import com.extjs.gxt.ui.client.data.BaseModel;

import java.util.HashMap;

/**
 * A hardware component of the inventory: its properties.
 */
public class HardwareModel extends BaseModel {
	private static final long serialVersionUID = 1L;

	public HardwareModel(Component o) {
		super(new HashMap<String, Object>(o.getProperties()));
	}
}
