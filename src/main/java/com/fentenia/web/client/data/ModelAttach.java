/*
 * Adapts an Attach for display in GXT, giving a short file name, a display name, an upload date
 * and a download link. setAttach must run before the instance getters, which all read the held
 * attach. The static getLink builds the same URL for an Attach that has not been wrapped.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.Attach;
import com.fentenia.data.CommentAttach;
import com.fentenia.data.TicketAttach;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.AppGlobal.DateFormat;

import java.io.Serializable;

public class ModelAttach implements Serializable, BeanModelTag
{
	private Attach _attach;
	public ModelAttach() {}
	
	public void setAttach(Attach attach)
	{
		_attach = attach;
	}
	
	public Attach getAttach() {
		return _attach;
	}
	
	/**
	 * Keeps only the text after the last slash, so "files/12/report.pdf" gives "report.pdf". A
	 * name whose only slash is at index 0, such as "/a.txt", is returned whole, because the check
	 * is > 0.
	 */
	public String getName() {
		String name = _attach.getName();
		if (name.lastIndexOf("/") > 0)
			return name.substring(name.lastIndexOf("/") + 1);
		return name;
	}
	
	/**
	 * Falls back to the trimmed name from getName when no display name is stored.
	 */
	public String getDisplayName() {
		return _attach.getDisplayName() == null ? getName() : _attach.getDisplayName();
	}
	
	public String getLink() {
		return getLink(_attach);
	}
	
	/**
	 * Builds a servlet URL on the application base URL and sets attachType from the attach's
	 * subclass. Any Attach that is neither a TicketAttach nor a CommentAttach gets null.
	 */
	public static String getLink(Attach attach) {
		if (attach instanceof TicketAttach)
			return AppGlobal.getBaseURL() + "AttachServlet.hd?attachID=" + attach.getID() + "&attachType=ticket";
		else if (attach instanceof CommentAttach)
			return AppGlobal.getBaseURL() + "AttachServlet.hd?attachID=" + attach.getID() + "&attachType=comment";
		
		return null;
	}
	
	public String getUploadDate() {
		return AppGlobal.formatDate(_attach.getUploadDate(), DateFormat.YMD_HMS);
	}
}
