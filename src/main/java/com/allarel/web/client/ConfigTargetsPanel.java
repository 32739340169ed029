/*
 * Shows the customer's computers in a grid whose selection holds a deployment's targets, matched
 * by each row's deviceId. The constructor starts an asynchronous computer search. When the search
 * answers, the rows are added and the ids last passed to setTaskTarget are selected again, so
 * targets set before loading are not lost. getTargets and checkFields read the grid selection, not
 * the stored ids.
 */
package com.allarel.web.client;

import com.allarel.inventory.InventoryObject;
import com.allarel.web.client.search.tableview.GridFactory;
import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.data.BaseModel;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The customer's computers in the computers grid; the selected ones are the targets of a
 * deployment.
 */
public class ConfigTargetsPanel extends ContentPanel {
	private final ListStore<BaseModel> store = new ListStore<BaseModel>();
	private final Grid<BaseModel> grid;
	/**
	 * Starts empty, so the callback can reapply it even if setTaskTarget was never called.
	 */
	private List<Long> targets = new ArrayList<Long>();

	@SuppressWarnings("unchecked")
	public ConfigTargetsPanel() {
		setLayout(new FitLayout());
		grid = GridFactory.makeComputersGrid(store);
		add(grid);
		ServiceProvider.getInstance().getInventoryService().search("computer", null, null,
				new LogoutCallback<ArrayList<InventoryObject>>() {
					public void doSuccess(ArrayList<InventoryObject> computers) {
						// A null answer means nobody is signed in, and the grid stays empty.
						if (computers == null) {
							return;
						}
						for (InventoryObject o : computers) {
							store.add(GridFactory.getSearchTableModelByInventoryObject(o));
						}
						setTaskTarget(targets);
					}
				});
	}

	/** Selects the computers of the given device ids. */
	public void setTaskTarget(List<Long> targets) {
		this.targets = targets;
		List<BaseModel> selected = new ArrayList<BaseModel>();
		for (BaseModel m : store.getModels()) {
			// deviceId is stored as a String, so it is parsed to Long before the lookup; targets
			// [5, 9] select the rows whose deviceId is "5" or "9".
			if (targets.contains(Long.valueOf((String) m.get("deviceId")))) {
				selected.add(m);
			}
		}
		grid.getSelectionModel().setSelection(selected);
	}

	/** The device ids of the selected computers. */
	public Collection<Long> getTargets() {
		List<Long> ids = new ArrayList<Long>();
		for (BaseModel m : grid.getSelectionModel().getSelectedItems()) {
			ids.add(Long.valueOf((String) m.get("deviceId")));
		}
		return ids;
	}

	public boolean checkFields() {
		if (grid.getSelectionModel().getSelectedItems().isEmpty()) {
			MessageBox.alert(AppGlobal.getConstants().error(), AppGlobal.getConstants().target_required(), null);
			return false;
		}
		return true;
	}
}
