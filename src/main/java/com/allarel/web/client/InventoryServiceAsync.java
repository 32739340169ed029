/*
 * Asynchronous form of InventoryService, implemented by the GWT proxy: each call returns at once
 * and later delivers the same result, null when signed out, to its callback.
 */
package com.allarel.web.client;

import com.allarel.inventory.InventoryObject;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.HashMap;

public interface InventoryServiceAsync {
	void getSearchFields(AsyncCallback<HashMap<String, ArrayList<String>>> callback);

	void search(String table, String field, String value, AsyncCallback<ArrayList<InventoryObject>> callback);

	void getImageMap(String mapID, AsyncCallback<String> callback);
}
