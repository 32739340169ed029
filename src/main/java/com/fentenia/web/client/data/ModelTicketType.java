/*
 * Wraps a TicketType as a GXT bean model, delegating its ID, default and deleted flags.
 * setTicketType must be called first, since every getter except getTicketType dereferences the
 * stored type.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.TicketType;
import com.fentenia.web.client.AppGlobal;

import java.io.Serializable;

public class ModelTicketType implements Serializable, BeanModelTag {
	private TicketType _ticketType;

	public void setTicketType(TicketType ticketType) {
		_ticketType = ticketType;
	}

	public TicketType getTicketType() {
		return _ticketType;
	}

	public long getID() {
		return _ticketType.getID();
	}

	public String getName() {
		// IDs 0 and 1 show localized text from the app constants instead of the stored name; ID 1
		// yields typeProblem(), while ID 5 falls through to getName().
		if (_ticketType.getID() == 0) {
			return AppGlobal.getAppConstants().typeRequest();
		}

		if (_ticketType.getID() == 1) {
			return AppGlobal.getAppConstants().typeProblem();
		}
		
		return _ticketType.getName();
	}

	public boolean getDefault() {
		return _ticketType.isDefault();
	}

	public boolean getDeleted() {
		return _ticketType.isDeleted();
	}
	
}
