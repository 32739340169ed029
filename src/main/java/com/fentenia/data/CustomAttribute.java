package com.fentenia.data;

import java.io.Serializable;

/**
 * A custom ticket attribute. Type codes 0 to 5: text, number, currency, date/time, enumeration, multi-line text.
 * The default value is a Date for type 3.
 */
public class CustomAttribute implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private int type;
	private Serializable defaultValue;
	private boolean visibleToUser;
	private boolean required;

	public CustomAttribute() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Serializable getDefaultValue() {
		return defaultValue;
	}

	public boolean isVisibleToUser() {
		return visibleToUser;
	}

	public void setVisibleToUser(boolean visibleToUser) {
		this.visibleToUser = visibleToUser;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}
}
