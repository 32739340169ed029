package com.fentenia.data;

import java.io.Serializable;

/**
 * Tickets counted per day for the calendar.
 */
public class TicketAppointment implements Serializable {
	private static final long serialVersionUID = 1L;

	/** the date a ticket is counted on */
	public enum Type {
		CREATE_DATE, DUE_DATE
	}

	public TicketAppointment() {
	}
}
