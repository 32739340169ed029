package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.Ticket;
import com.fentenia.web.client.AppGlobal;

import java.io.Serializable;

public class ModelTicket implements Serializable, BeanModelTag {

	private Ticket _ticket;
	
	public ModelTicket(){
		
	}
	
	public void setTicket(Ticket ticket){
		_ticket = ticket;
	}
	
	
	public Ticket getTicket(){
		return _ticket;
	}
	
	
	public String getSubject(){
		return _ticket.getSubject();
	}
	
	
	public String getDescription(){
		return _ticket.getDescription();
	}
	
	public String getMailBox(){
		return _ticket.getMailBox();
	}
	
	
	public String getPriority(){
		return AppGlobal.getPriorityLabel(_ticket.getPriority());
	}
	
	
	public String getGroup(){
		if (_ticket.getGroup()!=null){
			return _ticket.getGroup().getName();
		}else{
			return "-";
		}
	}
	
	
	public String getAssignTo(){
		if (_ticket.getAssignTech()!=null){
			return _ticket.getAssignTech().getName();
		}else{
			return "-";
		}
	}
	
	
	public String getStatus(){
		if (_ticket.getStatus()==null)
			return "-";
		
		if (_ticket.getStatus().isDefault()){
			switch ((short)(int)_ticket.getStatus().getID()){
			case 0:
				return AppGlobal.getAppConstants().statusOpen();
			case 1:
				return AppGlobal.getAppConstants().statusOnhold();
			case 2:
				return AppGlobal.getAppConstants().statusSolved();
			case 3:
				return AppGlobal.getAppConstants().statusClosed();
			default:
				return "-";
			}
		}else{
			if (!_ticket.getStatus().isDefault())
				return _ticket.getStatus().getName();
			else 
				return "-";
		}
	}
	
	
	public String getCreator(){
		if (_ticket.isNonTicket()){
			if (_ticket.getCreator()!=null)
				return _ticket.getCreator().getName();
			else{
				return _ticket.getFrom();
			}
		}else{
			return _ticket.getCreator().getName();
		}
	}
	
	
	public String getCategory(){
		if (_ticket.getCategory()!=null){
			return _ticket.getCategory().getCategory();
		}else{
			return "-";
		}
	}
	
	
	public String getSubCategory(){
		if (_ticket.getSubCategory() != null){
			return _ticket.getSubCategory().getCategory();
		}else{
			return "-";
		}
	}
	
	public String getCreateDate(){
		if (_ticket.getCreateDate() == null)
			return "-";
		else
			return AppGlobal.formatDate(_ticket.getCreateDate(), AppGlobal.DateFormat.YMD_HM);
	}
	
	public String getLastModifiedDate(){
		// falls back to the creation date when the ticket was never modified
		if (_ticket.getLastModifiedDate() == null){
			if (_ticket.getCreateDate() == null){
				return "-";
			}else{
				_ticket.setLastModifiedDate(_ticket.getCreateDate());
			}
		}
		
		return AppGlobal.formatDate(_ticket.getLastModifiedDate(), AppGlobal.DateFormat.YMD_HM);
	}
	
	public String getLastModifiedBy(){
		return _ticket.getLastModifiedBy()==null ? "" : _ticket.getLastModifiedBy().getName();
	}
	
	public String getLastCommentBy(){
		return _ticket.getLastCommentBy()==null ? "" : _ticket.getLastCommentBy().getName();
	}
	
	public String getTimeSpend() {
		int hours = _ticket.getTimeSpent() / 60;
		int mins = _ticket.getTimeSpent() % 60;
		return (hours<10 ? "0"+hours : hours) + ":" + (mins<10 ? "0"+mins : mins);
	}
	
	public String getDueDate(){
		if (_ticket.getDueDate() == null)
			return "-";
		else{
			return AppGlobal.formatDate(_ticket.getDueDate(), AppGlobal.DateFormat.YMD);
		}
	}
	
}
