package com.allarel.web.client;

import com.allarel.inventory.InventoryObject;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The inventory of the signed-in user's customer, served at desktop/inventory. Each method answers
 * null when nobody is signed in.
 */
@RemoteServiceRelativePath("inventory")
public interface InventoryService extends RemoteService {

	/** The fields a search can compare, for each table the result grids know. */
	HashMap<String, ArrayList<String>> getSearchFields();

	/**
	 * The rows of a table whose field equals the value; for the computers an empty field lists
	 * them all. A search the database refuses throws IllegalArgumentException.
	 */
	ArrayList<InventoryObject> search(String table, String field, String value) throws IllegalArgumentException;

	/** The HTML image map that a chart servlet left in the session under mapID. */
	String getImageMap(String mapID);
}
