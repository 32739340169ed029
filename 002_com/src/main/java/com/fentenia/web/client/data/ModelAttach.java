package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.Attach;
import com.fentenia.data.CommentAttach;
import com.fentenia.data.TicketAttach;
import com.fentenia.web.client.AppGlobal;

import java.io.Serializable;

public class ModelAttach implements Serializable, BeanModelTag {

	private Attach _attach;
	
	public ModelAttach(){
		
	}
	
	
	public void setAttach(Attach attach){
		_attach = attach;
	}
	
	
	public Attach getAttach(){
		return _attach;
	}
	
	
	public String getName(){
		String name = _attach.getName();
		if (name.lastIndexOf("/")>0)
			return name.substring(name.lastIndexOf("/")+1);
		else
			return name;
	}
	
	public String getDisplayName(){
		return _attach.getDisplayName()==null ? getName() : _attach.getDisplayName();
	}
	
	public String getLink(){
		if (_attach instanceof TicketAttach){
			return AppGlobal.getBaseURL() + "AttachServlet.hd?attachID="+_attach.getID() + "&attachType=ticket";
		}else if (_attach instanceof CommentAttach){
			return AppGlobal.getBaseURL() + "AttachServlet.hd?attachID="+_attach.getID() + "&attachType=comment";
		}else {
			return null;
		}
	}
	
	public String getUploadDate(){
		return AppGlobal.formatDate(_attach.getUploadDate(), AppGlobal.DateFormat.YMD_HMS);
	}
}
