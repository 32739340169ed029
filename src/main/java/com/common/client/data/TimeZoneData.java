package com.common.client.data;

import java.io.Serializable;

/** A time zone: its id (e.g. "Asia/Shanghai") and its raw offset from UTC in ms. Equal when the ids are equal. */
public class TimeZoneData implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private int offset;

	public TimeZoneData() {
	}

	public TimeZoneData(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TimeZoneData))
			return false;
		String other = ((TimeZoneData) o).id;
		return id == null ? other == null : id.equals(other);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
