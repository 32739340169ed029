package com.allarel.web.client.inventory.model;

import com.allarel.inventory.ComputerBySoftware;
import com.extjs.gxt.ui.client.data.BaseModel;

import java.util.HashMap;

/**
 * A computer that has a software of the inventory: its properties.
 */
public class ComputerBySoftwareModel extends BaseModel {
	private static final long serialVersionUID = 1L;

	public ComputerBySoftwareModel(ComputerBySoftware o) {
		super(new HashMap<String, Object>(o.getProperties()));
	}
}
