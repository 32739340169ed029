/*
 * Wraps a RuleBase as a GXT bean model, exposing its name, description, ID and enabled flag by
 * delegating each getter to the stored rule. setTicketRule must therefore be called before any of
 * those getters.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.RuleBase;

import java.io.Serializable;

public class ModelTicketRule implements BeanModelTag, Serializable {
	private RuleBase _ticketRule;

	public void setTicketRule(RuleBase ruleBase) {
		_ticketRule = ruleBase;
	}

	public RuleBase getTicketRule() {
		return _ticketRule;
	}

	public String getName() {
		return _ticketRule.getName();
	}

	public String getDescription() {
		return _ticketRule.getDescription();
	}

	public long getID() {
		return _ticketRule.getID();
	}

	public boolean isEnabled() {
		return _ticketRule.isEnabled();
	}
}
