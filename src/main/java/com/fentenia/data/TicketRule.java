package com.fentenia.data;

/**
 * A ticket rule: when it fires (trigger) and the actions it then takes.
 */
public class TicketRule extends RuleBase {
	private static final long serialVersionUID = 1L;

	public enum Trigger {
		CREATED, UPDATED
	}

	private Trigger trigger;
	private TicketRuleAction[] ticketRuleActions;

	public TicketRule() {
	}

	public Trigger getTrigger() {
		return trigger;
	}

	public void setTrigger(Trigger trigger) {
		this.trigger = trigger;
	}

	public TicketRuleAction[] getTicketRuleActions() {
		return ticketRuleActions;
	}

	public void setTicketRuleActions(TicketRuleAction[] ticketRuleActions) {
		this.ticketRuleActions = ticketRuleActions;
	}
}
