package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.extjs.gxt.ui.client.util.Format;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketHistory;
import com.fentenia.data.TicketHistoryItem;
import com.fentenia.web.client.AppGlobal;

import java.io.Serializable;

public class ModelTicketHistoryItem implements Serializable, BeanModelTag {

	private TicketHistoryItem _historyItem;
	
	public ModelTicketHistoryItem(){
		
	}
	
	public void setHistoryItem(TicketHistoryItem item){
		_historyItem = item;
	}
	
	public TicketHistoryItem getHistoryItem(){
		return _historyItem;
	}
	
	public String getHistory(){
		
		// labels contain _XXX_ (new value) or _FFF_ / _TTT_ (old / new value) placeholders
		String text = "";
		String action = _historyItem.getAct();
		if (TicketHistory.Action.CREATE.getName().equals(action)){
			text = describeSetProperty(_historyItem.getProperty());
			text = text.replace("_XXX_", getNewValue());
		}else if (TicketHistory.Action.UPDATE.getName().equals(action)){
			text = describeChangeProperty(_historyItem.getProperty());
			text = text.replace("_FFF_", getOldValue());
			text = text.replace("_TTT_", getNewValue());
		}else if (TicketHistory.Action.SYSTEM.getName().equals(action)){
			text = describeChangeProperty(_historyItem.getProperty());
			text = text.replace("_FFF_", getOldValue());
			text = text.replace("_TTT_", getNewValue());
		}else if (TicketHistory.Action.ADD_COMMENT.getName().equals(action)){
			text = String.valueOf(_historyItem.getNewValue());
		}else if (TicketHistory.Action.DEL_COMMENT.getName().equals(action)){
			text = String.valueOf(_historyItem.getOldValue());
		}else if (TicketHistory.Action.UPDATE_COMMENT.getName().equals(action)){
			text = String.valueOf(_historyItem.getNewValue());
		}else if (TicketHistory.Action.RULE.getName().equals(action)){
			text = describeChangeProperty(_historyItem.getProperty());
			text = text.replace("_FFF_", getOldValue());
			text = text.replace("_TTT_", getNewValue());
		}
		
		return text;
	}
	
	
	private String describeSetProperty(Ticket.Property property){
		switch (property){
		case SUBJECT:
			return AppGlobal.getAppConstants().historySetSubject();
		case STATUS:
			return AppGlobal.getAppConstants().historySetStatus();
		case PRIORITY:
			return AppGlobal.getAppConstants().historySetPriority();
		case CATEGORY:
			return AppGlobal.getAppConstants().historySetCategory();
		case SUB_CATEGORY:
			return AppGlobal.getAppConstants().historySetSubCategory();
		case GROUP:
			return AppGlobal.getAppConstants().historySetGroup();
		case ASSIGNED_TO:
			return AppGlobal.getAppConstants().historySetAssignTo();
		case REQUEST_TYPE:
			return AppGlobal.getAppConstants().historySetTicketType();
		case CC:
			return AppGlobal.getAppConstants().historySetCc();
		case FROM:
			return AppGlobal.getAppConstants().historySetFrom();
		case TO:
			return AppGlobal.getAppConstants().historySetTo();
		case DESCRIPTION:
			return AppGlobal.getAppConstants().historySetDescription();
		case CREATOR:
			return AppGlobal.getAppConstants().historySetRequester();
		case DUE_DATE:
			return AppGlobal.getAppConstants().historySetDueDate();
		case LINKED_PROBLEM:
			return AppGlobal.getAppConstants().historySetLinkedProblem();
		default:
			return null;
		}
	}
	
	
	private String describeChangeProperty(Ticket.Property property){
		switch (property){
		case SUBJECT:
			return AppGlobal.getAppConstants().historyChangeSubject();
		case STATUS:
			return AppGlobal.getAppConstants().historyChangeStatus();
		case PRIORITY:
			return AppGlobal.getAppConstants().historyChangePriority();
		case CATEGORY:
			return AppGlobal.getAppConstants().historyChangeCategory();
		case SUB_CATEGORY:
			return AppGlobal.getAppConstants().historyChangeSubCategory();
		case GROUP:
			return AppGlobal.getAppConstants().historyChangeGroup();
		case ASSIGNED_TO:
			return AppGlobal.getAppConstants().historyChangeAssignTo();
		case REQUEST_TYPE:
			return AppGlobal.getAppConstants().historyChangeTicketType();
		case CC:
			return AppGlobal.getAppConstants().historyChangeCc();
		case FROM:
			return AppGlobal.getAppConstants().historyChangeFrom();
		case TO:
			return AppGlobal.getAppConstants().historyChangeTo();
		case DESCRIPTION:
			return AppGlobal.getAppConstants().historyChangeDescription();
		case DUE_DATE:
			return AppGlobal.getAppConstants().historyChangeDueDate();
		case LINKED_PROBLEM:
			return AppGlobal.getAppConstants().historyChangeLinkedProblem();
		default:
			return null;
		}
	}

	
	
	public String getOldValue(){
		String text = String.valueOf(_historyItem.getOldValue());
		if (text==null)
			text = "-";
		String valueText = "";
		switch (_historyItem.getProperty()){
		case STATUS:
			valueText = getStatusText(text);
			valueText = "<span>" + Format.htmlEncode(valueText) + "</span>";
			break;
		case PRIORITY:
			valueText = getPriorityText(Short.parseShort(text));
			valueText = "<span>" + valueText + "</span>";
			break;
		case REQUEST_TYPE:
			valueText = getRequestTypeText(text);
			valueText = "<span>" + Format.htmlEncode(valueText) + "</span>";
			break;
		case DESCRIPTION:
			valueText = "<div class=\"h-description\">" + text + "</div>";
			break;
		default:
			valueText = "<span>" + Format.htmlEncode(text) + "</span>";
			break;
		}
		return valueText;
	}
	
	
	public String getNewValue(){
		String text = String.valueOf(_historyItem.getNewValue());
		if (text==null)
			text = "-";
		String valueText = "";
		switch (_historyItem.getProperty()){
		case STATUS:
			valueText = getStatusText(text);			
			valueText = "<span>" + Format.htmlEncode(valueText) + "</span>";
			break;
		case PRIORITY:
			valueText = getPriorityText(Short.parseShort(text));
			valueText = "<span>" + valueText + "</span>";
			break;
		case REQUEST_TYPE:
			valueText = getRequestTypeText(text);
			valueText = "<span>" + Format.htmlEncode(valueText) + "</span>";
			break;
		case DESCRIPTION:
			valueText = "<div class=\"h-description\">" + text + "</div>";
			break;
		default:
			valueText = "<span>" + Format.htmlEncode(text) + "</span>";
			break;
		}
		return valueText;
	}
	
	
	private String getPriorityText(short priority){
		return AppGlobal.getPriorityLabel(priority);
	}
	
	private String getStatusText(String status){
		String label = "";
		if (status==null){
			label = "-";
		}
		else if ("open".equals(status.toLowerCase()))
			label = AppGlobal.getAppConstants().statusOpen();
		else if ("pending".equals(status.toLowerCase()))
			label = AppGlobal.getAppConstants().statusOnhold();
		else if ("solved".equals(status.toLowerCase()))
			label = AppGlobal.getAppConstants().statusSolved();
		else if ("closed".equals(status.toLowerCase()))
			label = AppGlobal.getAppConstants().statusClosed();
		else
			label = status;
		return label;
	}
	
	private String getRequestTypeText(String type){
		String label = "";
		if (type==null){
			label = "-";
		}else if (type.equals("1") || type.equals("problem"))
			label = AppGlobal.getAppConstants().typeProblem();
		else if (type.equals("0") || type.equals("request"))
			label = AppGlobal.getAppConstants().typeRequest();
		else if (type.equals("2") || type.equals("incident"))
			label = AppGlobal.getAppConstants().typeIncident();
		else if (type.equals("3") || type.equals("task"))
			label = AppGlobal.getAppConstants().typeTask();
		else
			label = type;
		return label;
	}
}
