package com.allarel.inventory;

import java.io.Serializable;

/**
 * A row of device_type_t. Used as a chart key, so it orders by code and shows its name.
 */
public class DeviceType implements Serializable, Comparable<DeviceType> {
	private static final long serialVersionUID = 1L;

	private int code;
	private String type;

	public DeviceType() {
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int compareTo(DeviceType o) {
		return code < o.code ? -1 : (code == o.code ? 0 : 1);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DeviceType && ((DeviceType) o).code == code;
	}

	@Override
	public int hashCode() {
		return code;
	}

	@Override
	public String toString() {
		return type;
	}
}
