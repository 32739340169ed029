package com.fentenia.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The changes of a bulk edit of tickets, as a list of actions.
 */
public class TicketsEditCondition implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<TicketRuleAction> actions = new ArrayList<TicketRuleAction>();

	public TicketsEditCondition() {
	}

	public List<TicketRuleAction> getActions() {
		return actions;
	}

	public void addAction(TicketRuleAction action) {
		actions.add(action);
	}

	/** The status that the edit sets (the value of its last SET_STATUS action), or null. */
	public TicketStatus getStatus() {
		TicketStatus status = null;
		for (TicketRuleAction action : actions) {
			if (action != null && action.getAction() == TicketRuleAction.Action.SET_STATUS
					&& action.getValue() instanceof TicketStatus)
				status = (TicketStatus) action.getValue();
		}
		return status;
	}
}
