package com.common.client.ui;

import com.extjs.gxt.ui.client.data.BaseModelData;

/** An entry of a SimpleComboBox2: the label shown (under the combo's display field) and the value it stands for. */
public class SimpleComboStore<T> extends BaseModelData {
	private static final long serialVersionUID = 1L;

	private T value;

	public SimpleComboStore(String label, T value, String displayField) {
		set(displayField, label);
		this.value = value;
	}

	public T getValue() {
		return value;
	}
}
