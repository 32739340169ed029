/*
 * Serializable bean for one alert's raise time. AlertDao fills it from TIMESTAMP_C, and it stays
 * null until set.
 */
package com.allarel.alert;

import java.io.Serializable;
import java.util.Date;

/**
 * An alert raised for a customer (alert_t).
 */
public class Alert implements Serializable {
	private static final long serialVersionUID = 1L;

	private Date timestamp;

	public Alert() {
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
}
