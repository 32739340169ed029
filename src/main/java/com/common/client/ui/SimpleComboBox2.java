package com.common.client.ui;

import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.form.ComboBox;

/** A combo box of values with labels; the label is shown under the display field (default "label"). */
public class SimpleComboBox2<T> extends ComboBox<SimpleComboStore<T>> {

	public SimpleComboBox2() {
		setDisplayField("label");
		setStore(new ListStore<SimpleComboStore<T>>());
		setTriggerAction(TriggerAction.ALL);
	}

	/** Adds a value with its label. */
	public void add(T value, String label) {
		getStore().add(new SimpleComboStore<T>(label, value, getDisplayField()));
	}

	/** Selects the entry of the value (none when no entry has it). */
	public void setSimpleValue(T value) {
		SimpleComboStore<T> selected = null;
		for (int i = 0; i < getStore().getCount(); i++) {
			SimpleComboStore<T> entry = getStore().getAt(i);
			if (value == null ? entry.getValue() == null : value.equals(entry.getValue())) {
				selected = entry;
				break;
			}
		}
		setValue(selected);
	}

	/** The value of the selected entry, null when none is selected. */
	public T getSimpleValue() {
		SimpleComboStore<T> entry = getValue();
		return entry == null ? null : entry.getValue();
	}
}
