/*
 * Wraps a TicketLabel as a GXT bean model so widgets can read its name and whether it is global.
 * setTicketLabel must run before getName, which dereferences the stored label.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.TicketCustomerLabel;
import com.fentenia.data.TicketLabel;

import java.io.Serializable;

public class ModelTicketLabel implements Serializable, BeanModelTag {
	private TicketLabel _label;

	public void setTicketLabel(TicketLabel label) {
		_label = label;
	}

	public TicketLabel getTicketLabel() {
		return _label;
	}

	public String getName() {
		return _label.getName();
	}

	/**
	 * True only when the wrapped label is a TicketCustomerLabel instance; any other label, or no
	 * label yet, gives false.
	 */
	public boolean getGlobal() {
		if (_label instanceof TicketCustomerLabel) {
			return true;
		}

		return false;
	}

	@Override
	public boolean equals(Object label) {
		if (label == null || !(label instanceof ModelTicketLabel)) {
			return false;
		}

		ModelTicketLabel l = (ModelTicketLabel) label;

		// Two wrappers are equal when their wrapped labels are equal by TicketLabel's own equals.
		return l.getTicketLabel().equals(_label);
	}
}
