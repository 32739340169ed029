package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.widget.form.CheckBox;

/** A check box that stands for a value (e.g. the key of a column), read back with getSimpleValue. */
public class SimpleCheckBox extends CheckBox {
	private final String simpleValue;

	public SimpleCheckBox(String value) {
		this.simpleValue = value;
	}

	public String getSimpleValue() {
		return simpleValue;
	}
}
