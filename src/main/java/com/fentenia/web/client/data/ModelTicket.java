/*
 * Turns a Ticket into display strings for GXT grids. Most getters replace a missing value with
 * "-", while some use "". Status, priority and dates are converted to localized or formatted text
 * through AppGlobal. setTicket must run before any getter. getLastModifiedDate can write back into
 * the wrapped ticket, so this wrapper also changes the ticket it holds.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.Ticket;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.AppGlobal.DateFormat;

import java.io.Serializable;

public class ModelTicket implements Serializable, BeanModelTag
{
	private Ticket _ticket;

	public ModelTicket()
	{
		
	}
	
	public void setTicket(Ticket ticket)
	{
		_ticket = ticket;
	}
	
	public Ticket getTicket() {
		return _ticket;
	}
	
	public String getSubject()
	{
		return _ticket.getSubject();
	}
	
	
	public String getDescription() {
		return _ticket.getDescription();
	}
	
	public String getMailBox() {
		return _ticket.getMailBox();
	}
	
	/**
	 * The priority label comes from AppGlobal's lookup, keyed by the ticket's priority value.
	 */
	public String getPriority() {
		return AppGlobal.getPriorityLabel(_ticket.getPriority());
	}
	
	public String getGroup() {
		if (_ticket.getGroup() != null)
			return _ticket.getGroup().getName();
		else
			return "-";
	}
	
	public String getAssignees()
	{
		if (_ticket.getAssignees() != null)
			return _ticket.getAssignees();
		else return "-";
	}
	
	/**
	 * A default status with ID 0 to 3 shows its localized label, and a custom status shows its own
	 * name.
	 */
	public String getStatus() {
		if (_ticket.getStatus() == null) 
			return "-";
		
		if (_ticket.getStatus().isDefault()) {
			switch (_ticket.getStatus().getID()){
				
				case 0: // open
					return AppGlobal.getAppConstants().statusOpen();
				
					
				case 1: // on hold
					return AppGlobal.getAppConstants().statusOnhold();
					
				case 2: // solved
					return AppGlobal.getAppConstants().statusSolved();
					
				case 3: // closed
					return AppGlobal.getAppConstants().statusClosed();
			}
		}
		else if (!_ticket.getStatus().isDefault()) 
			return _ticket.getStatus().getName();
		
		// Reached only by a default status whose ID is outside 0 to 3.
		return "-";
	}
	
	/**
	 * For a non-ticket, it prefers the creator's display name, then the creator's name, then the
	 * raw from field when there is no creator.
	 */
	public String getCreator() {
		if (_ticket.isNonTicket())
		{
			if (_ticket.getCreator() != null)
			{
				if (_ticket.getCreator().getDisplayName() != null)
					return _ticket.getCreator().getDisplayName();
				
				return _ticket.getCreator().getName();
			}
			
			return _ticket.getFrom();
		}
		// A regular ticket must carry a creator; a null creator here throws NullPointerException.
		if (_ticket.getCreator().getDisplayName() != null)
			return _ticket.getCreator().getDisplayName();
		
		return _ticket.getCreator().getName();
	}
	
	public String getCategory() {
		if (_ticket.getCategory() != null)
			return _ticket.getCategory().getCategory();
		
		return "-";
	}
	
	public String getSubCategory() {
		if (_ticket.getSubCategory() != null)
			return _ticket.getSubCategory().getCategory();
		
		return "-";
	}
	
	public String getCreateDate() {
		if (_ticket.getCreateDate() == null)
			return "-";
		return AppGlobal.formatDate(_ticket.getCreateDate(), DateFormat.YMD_HM);
	}
	
	/**
	 * When the last-modified date is missing but a create date exists, this copies the create date
	 * into the ticket itself. Later calls then skip this branch, and anyone else reading the
	 * ticket sees the copied value.
	 */
	public String getLastModifiedDate() {
		if (_ticket.getLastModifiedDate() == null) 
		{
			if (_ticket.getCreateDate() != null)
				_ticket.setLastModifiedDate(_ticket.getCreateDate());
			else 
				return "-";
			
		}
		return AppGlobal.formatDate(_ticket.getLastModifiedDate(), DateFormat.YMD_HM);
	}
	
	public String getLastModifiedBy() {
		return _ticket.getLastModifiedBy() == null ? "" : _ticket.getLastModifiedBy().getName();
	}
	
	public String getLastCommentBy() {
		return _ticket.getLastCommentBy() == null ? "" : _ticket.getLastCommentBy().getName();
	}
	
	/**
	 * Turns minutes into hh:mm, so 75 gives "01:15". Hours grow past two digits without a cap.
	 */
	public String getTimeSpend() {
		int h = _ticket.getTimeSpent() / 60;
		int m = _ticket.getTimeSpent() % 60;
		return (h < 10 ? "0" + h : h) + ":" + (m < 10 ? "0" + m : m);
	}
	
	public String getDueDate() {
		if (_ticket.getDueDate() == null)
			return "-";
		return AppGlobal.formatDate(_ticket.getDueDate(), DateFormat.YMD_HM);
	}

	/**
	 * Shows the assigned technician's name, or "-" when none is set.
	 */
	public String getAssignTo(){
		if (_ticket.getAssignTech()!=null){
			return _ticket.getAssignTech().getName();
		}else{
			return "-";
		}
	}
}
