/*
 * Shows a TicketHistory entry in GXT and builds a readable history line. The line is made by
 * choosing a localized template from the entry's action and filling in who acted and when.
 * getHistory calls getAction, getWho and getDate, so all three must stay in step with the
 * placeholders the templates use. setTicketHistory must run first.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.TicketHistory;
import com.fentenia.data.TicketHistory.Action;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.AppGlobal.DateFormat;

import java.io.Serializable;

public class ModelTicketHistory implements Serializable, BeanModelTag
{
	private TicketHistory _ticketHistory;
	public ModelTicketHistory()
	{
		
	}
	
	public void setTicketHistory(TicketHistory history)
	{
		_ticketHistory = history;
	}
	
	public TicketHistory getTicketHistory()
	{
		return _ticketHistory;
	}
	
	public long getStatus()
	{
		return _ticketHistory.getStatus();
	}
	
	
	public String getDate() {
		return AppGlobal.formatDate(_ticketHistory.getDate(), DateFormat.YMD_HMS);
	}
	
	public String getAction() {
		return _ticketHistory.getAction().getName();
	}
	
	/**
	 * Compares the action name with each Action constant's name. An action that matches none
	 * leaves the template empty, so the result is "".
	 */
	public String getHistory() {
		
		String action = getAction();
		String template = "";
		
		if (Action.CREATE.getName().equals(action)) {
			template = AppGlobal.getAppConstants().historyCreateTicket();
		}
		else if (Action.UPDATE.getName().equals(action)) {
			template = AppGlobal.getAppConstants().historyUpdateTicket();
		}
		else if (Action.SYSTEM.getName().equals(action)) {
			template = AppGlobal.getAppConstants().historySystemAction();
		}
		else if (Action.ADD_COMMENT.getName().equals(action)) {
			template = AppGlobal.getAppConstants().historyComment();
		}
		else if (Action.DEL_COMMENT.getName().equals(action)) {
			template = AppGlobal.getAppConstants().historyDeleteComment();
		}
		else if (Action.UPDATE_COMMENT.getName().equals(action)) {
			template = AppGlobal.getAppConstants().historyUpdateComment();
		}
		else if (Action.RULE.getName().equals(action)) {
			template = AppGlobal.getAppConstants().historyRuleAction();
		}
		
		// Fills the _WHO_ and _DATE_ placeholders, and String.replace changes every occurrence.
		// With no operator, _WHO_ becomes "".
		template = template.replace("_WHO_", getWho());
		template = template.replace("_DATE_", getDate());
		return template;
	}
	
	/**
	 * Gives "" when the entry has no operator.
	 */
	public String getWho() {
		
		if (_ticketHistory.getOperator() == null) return "";
		else return _ticketHistory.getOperator().getName();
		
	}
	public String getEmail() {
		return _ticketHistory.getOperator().getName();
	}
}
