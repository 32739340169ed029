/*
 * Wraps a Draft so it can be shown by a display name built from the draft's numeric type, with
 * localized labels and, for types 1 and 2, the Ticket subject.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.Draft;
import com.fentenia.data.Ticket;
import com.fentenia.web.client.AppGlobal;

import java.io.Serializable;

public class ModelDraft implements Serializable, BeanModelTag {

	private Draft _draft;
	
	public ModelDraft(){
		
	}
	
	public void setDraft(Draft draft){
		_draft = draft;
	}
	
	public Draft getDraft(){
		return _draft;
	}
	
	/**
	 * setDraft must be called first; with no draft set this throws a NullPointerException.
	 */
	public String getName(){
		// Any type other than 1 to 5 keeps the draft's own name.
		String temp = _draft.getName();
		switch (_draft.getType()){
		case 1:
			// The data must be a Ticket here; a null subject falls back to the no-subject label.
			temp = AppGlobal.getAppConstants().addTicket() + " - " 
				+ (((Ticket)_draft.getData()).getSubject()==null ? AppGlobal.getAppConstants().noSubject() : ((Ticket)_draft.getData()).getSubject());
			break;
		case 2:
			temp = AppGlobal.getAppConstants().addProblem() + " - " 
				+ (((Ticket)_draft.getData()).getSubject()==null ? AppGlobal.getAppConstants().noSubject() : ((Ticket)_draft.getData()).getSubject());
			break;
		case 3:
			temp = AppGlobal.getAppConstants().addComment();
			break;
		case 4:
			temp = AppGlobal.getAppConstants().reply();
			break;
		case 5:
			temp = AppGlobal.getAppConstants().addFaq();
			break;
		}
		return temp;
	}
}
