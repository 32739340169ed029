/*
 * Turns one ticket history entry into a line of display HTML for GXT binding. getHistory picks a
 * localized template from the entry's action and property: getCreateItem serves creations, and
 * getUpdateItem serves updates, system changes and rule changes. It then fills the template's
 * placeholders with getOldValue and getNewValue. Those two wrap the raw value in a span, or in a
 * div for descriptions, after mapping status and request-type codes to localized labels and
 * escaping the text. setHistoryItem must be called before any other getter, since each one reads
 * the wrapped item.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketHistory;
import com.fentenia.data.TicketHistoryItem;
import com.fentenia.web.client.AppGlobal;

import java.io.Serializable;

public class ModelTicketHistoryItem implements Serializable, BeanModelTag{
	private TicketHistoryItem _historyItem;

	public void setHistoryItem(TicketHistoryItem historyItem) {
		_historyItem = historyItem;
	}

	public TicketHistoryItem getHistoryItem() {
		return _historyItem;
	}
	
	/**
	 * Creation templates carry one placeholder, _XXX_, for the new value. Update-like templates
	 * carry _FFF_ for the old value and _TTT_ for the new one. An action not matched below yields
	 * an empty string.
	 */
	public String getHistory(){
		String ret="";
		String act=_historyItem.getAct();
		if(TicketHistory.Action.CREATE.getName().equals(act)){
			ret=getCreateItem(_historyItem.getProperty()).replace("_XXX_", getNewValue());
		}else if(TicketHistory.Action.UPDATE.getName().equals(act)){
			ret=getUpdateItem(_historyItem.getProperty()).replace("_FFF_", getOldValue()).replace("_TTT_", getNewValue());
		}else if(TicketHistory.Action.SYSTEM.getName().equals(act)){
			ret=getUpdateItem(_historyItem.getProperty()).replace("_FFF_", getOldValue()).replace("_TTT_", getNewValue());
		}else if(TicketHistory.Action.ADD_COMMENT.getName().equals(act)){
			// Comment actions skip the templates and the escaping, and String.valueOf turns a null
			// value into the text "null". Deletion shows the old value; creation and update show
			// the new one.
			ret=String.valueOf(_historyItem.getNewValue());
		}else if(TicketHistory.Action.DEL_COMMENT.getName().equals(act)){
			ret=String.valueOf(_historyItem.getOldValue());
		}else if(TicketHistory.Action.UPDATE_COMMENT.getName().equals(act)){
			ret=String.valueOf(_historyItem.getNewValue());
		}else if(TicketHistory.Action.RULE.getName().equals(act)){
			ret=getUpdateItem(_historyItem.getProperty()).replace("_FFF_", getOldValue()).replace("_TTT_", getNewValue());
		}
		return ret;
	} 
	
	/**
	 * Maps a property to its localized creation template. A property not listed in the switch
	 * returns null.
	 */
	private String getCreateItem(Ticket.Property prop){
		switch(prop){
		case SUBJECT:
			return AppGlobal.getAppConstants().historySetSubject();
		case STATUS:
			return AppGlobal.getAppConstants().historySetStatus();
		case PRIORITY:
			return AppGlobal.getAppConstants().historySetPriority();
		case CATEGORY:
			return AppGlobal.getAppConstants().historySetCategory();
		case	SUB_CATEGORY:
			return AppGlobal.getAppConstants().historySetSubCategory();
		case	GROUP:
			return AppGlobal.getAppConstants().historySetGroup();
		case	ASSIGNED_TO:
			return AppGlobal.getAppConstants().historySetAssignTo();
		case	REQUEST_TYPE:
			return AppGlobal.getAppConstants().historySetTicketType();
		case	CC:
			return AppGlobal.getAppConstants().historySetCc();
		case	FROM:
			return AppGlobal.getAppConstants().historySetFrom();
		case	TO:
			return AppGlobal.getAppConstants().historySetTo();
		case	DESCRIPTION:
			return AppGlobal.getAppConstants().historySetDescription();
		case	CREATOR:
			return AppGlobal.getAppConstants().historySetRequester();
		case	DUE_DATE:
			return AppGlobal.getAppConstants().historySetDueDate();
		case	LINKED_PROBLEM:
			return AppGlobal.getAppConstants().historySetLinkedProblem();
		}
		
		return null;
	}
	
	/**
	 * Covers the same properties as getCreateItem but returns the change templates. CREATOR gets
	 * historyChangeCreator here, where creation uses the requester label.
	 */
	private String getUpdateItem(Ticket.Property prop){
		switch(prop){
		case SUBJECT:
			return AppGlobal.getAppConstants().historyChangeSubject();
		case STATUS:
			return AppGlobal.getAppConstants().historyChangeStatus();
		case PRIORITY:
			return AppGlobal.getAppConstants().historyChangePriority();
		case CATEGORY:
			return AppGlobal.getAppConstants().historyChangeCategory();
		case	SUB_CATEGORY:
			return AppGlobal.getAppConstants().historyChangeSubCategory();
		case	GROUP:
			return AppGlobal.getAppConstants().historyChangeGroup();
		case	ASSIGNED_TO:
			return AppGlobal.getAppConstants().historyChangeAssignTo();
		case	REQUEST_TYPE:
			return AppGlobal.getAppConstants().historyChangeTicketType();
		case	CC:
			return AppGlobal.getAppConstants().historyChangeCc();
		case	FROM:
			return AppGlobal.getAppConstants().historyChangeFrom();
		case	TO:
			return AppGlobal.getAppConstants().historyChangeTo();
		case	DESCRIPTION:
			return AppGlobal.getAppConstants().historyChangeDescription();
		case	CREATOR:
			return AppGlobal.getAppConstants().historyChangeCreator();
		case	DUE_DATE:
			return AppGlobal.getAppConstants().historyChangeDueDate();
		case	LINKED_PROBLEM:
			return AppGlobal.getAppConstants().historyChangeLinkedProblem();
		}
		
		return null;
	}
	
	public String getOldValue(){
		// A null old value becomes "-" before any mapping. For example, a null status reaches
		// getStatus as "-", which returns it unchanged, giving <span>-</span>.
		String oldV=_historyItem.getOldValue()==null?null:String.valueOf(_historyItem.getOldValue());
		String ret=null;
		if(oldV==null){
			oldV="-";
		}
		switch(_historyItem.getProperty()){
		case STATUS:
			String oldSt=getStatus(oldV);
			ret="<span>"+escapeHtml(oldSt)+"</span>";
			break;
		case PRIORITY:
			// The value is parsed as a short only when a real old value exists; a null keeps "-".
			// Unlike the other cases, the priority label is inserted as returned, without
			// escapeHtml.
			String oldPr=_historyItem.getOldValue()==null?oldV:getPriority(Short.parseShort(oldV));
			ret="<span>"+oldPr+"</span>";
			break;
		case REQUEST_TYPE:
			String oldType=getType(oldV);
			ret="<span>"+escapeHtml(oldType)+"</span>";
			break;
		case DESCRIPTION:
			// Descriptions get a div with class h-description instead of a span.
			ret="<div class=\"h-description\">"+escapeHtml(oldV)+"</div>";
			break;
		default:
			ret="<span>"+escapeHtml(oldV)+"</span>";
		}
		return ret;
	}
	
	public String getNewValue(){
		// Mirrors getOldValue for the new value, with the same "-" fallback and the same
		// per-property formatting.
		String newV=_historyItem.getNewValue()==null?null:String.valueOf(_historyItem.getNewValue());
		String ret=null;
		if(newV==null){
			newV="-";
		}
		switch(_historyItem.getProperty()){
		case STATUS:
			String newSt=getStatus(newV);
			ret="<span>"+escapeHtml(newSt)+"</span>";
			break;
		case PRIORITY:
			String newPr=_historyItem.getNewValue()==null?newV:getPriority(Short.parseShort(newV));
			ret="<span>"+newPr+"</span>";
			break;
		case REQUEST_TYPE:
			String newType=getType(newV);
			ret="<span>"+escapeHtml(newType)+"</span>";
			break;
		case DESCRIPTION:
			ret="<div class=\"h-description\">"+escapeHtml(newV)+"</div>";
			break;
		default:
			ret="<span>"+escapeHtml(newV)+"</span>";
		}
		return ret;
	}
	
	/**
	 * "&" is replaced first so the entities added by the later replacements are not escaped a
	 * second time. For example, a<b becomes a&lt;b, and null gives an empty string.
	 */
	private static String escapeHtml(String s){
		if(s==null){
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	private String getPriority(short pr){
		return AppGlobal.getPriorityLabel(pr);
	}
	
	/**
	 * Matches the stored status text, ignoring case, against open, pending, solved and closed;
	 * pending shows the on-hold label. Any other text, including custom status names and "-", is
	 * returned unchanged.
	 */
	private String getStatus(String status){
		String ret="";
		if(status==null){
			ret="-";
		}else if("open".equals(status.toLowerCase())){
			ret=AppGlobal.getAppConstants().statusOpen();
		}else if("pending".equals(status.toLowerCase())){
			ret=AppGlobal.getAppConstants().statusOnhold();
		}else if("solved".equals(status.toLowerCase())){
			ret=AppGlobal.getAppConstants().statusSolved();
		}else if("closed".equals(status.toLowerCase())){
			ret=AppGlobal.getAppConstants().statusClosed();
		}else{
			ret=status;
		}
		return ret;
	}
	
	/**
	 * Accepts either the numeric code or the lowercase name of a request type: 0 request, 1
	 * problem, 2 incident, 3 task. Matching is case-sensitive, so "Task" is returned as it is.
	 */
	private String getType(String type){
		String ret="";
		if(type==null){
			ret="-";
		}else if(type.equals("1") || type.equals("problem")){
			ret=AppGlobal.getAppConstants().typeProblem();
		}else if(type.equals("0") || type.equals("request")){
			ret=AppGlobal.getAppConstants().typeRequest();
		}else if(type.equals("2") || type.equals("incident")){
			ret=AppGlobal.getAppConstants().typeIncident();
		}else if(type.equals("3") || type.equals("task")){
			ret=AppGlobal.getAppConstants().typeTask();
		}else{
			ret=type;
		}
		return ret;
	}
}
