package com.allarel.inventory;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Root of the inventory objects that an agent reports and the search returns. A search result
 * carries the columns of its row as properties, by the names the result grids show.
 */
public class InventoryObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private HashMap<String, String> properties = new HashMap<String, String>();

	public InventoryObject() {
	}

	public HashMap<String, String> getProperties() {
		return properties;
	}
}
