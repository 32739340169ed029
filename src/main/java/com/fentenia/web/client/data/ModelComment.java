/*
 * Turns a TicketComment into display strings for GXT: the commenter, date, reply address, a short
 * summary, time spent, a best-answer icon and wrapped attachments. setTicketComment must run
 * before the getters, which all read the held comment. getAttaches hands back ModelAttach
 * wrappers, so attachments in a comment use the same display rules as attachments elsewhere.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.Attach;
import com.fentenia.data.TicketComment;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.AppGlobal.DateFormat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ModelComment implements Serializable, BeanModelTag
{
	private TicketComment _comment;
	
	public ModelComment() {
		
	}
	
	public void setTicketComment(TicketComment comment){
		_comment = comment;
	}
	
	public TicketComment getTicketComment() {
		return _comment;
	}
	
	public String getComment() {
		return _comment.getContent();
	}
	
	/**
	 * Gives an empty string, not null, when the comment has no reply email.
	 */
	public String getReplyEmail()
	{
		return _comment.getReplyEmail() == null ? "" : _comment.getReplyEmail().getEmail();
	}
	
	public String getCommentDate()
	{
		return AppGlobal.formatDate(_comment.getDate(), DateFormat.YMD_HM);
	}
	
	public String getCommenter()
	{
		return _comment.getCommenter().getName();
	}
	
	/**
	 * Uses the stored summary when it has text beyond whitespace; otherwise uses the content with
	 * tags stripped. If both are missing, it works on an empty string.
	 */
	public String getSummary()
	{
		String s = "";
		if (_comment.getSummary() != null && _comment.getSummary().trim().length() > 0)
		{
			s = _comment.getSummary();
		}
		//use the comment itself
		else if (_comment.getContent() != null)
			s = AppGlobal.stripTags(_comment.getContent()).trim();
		
		// Keeps at most 47 characters and always adds "......". A 100-character text keeps
		// characters 0 to 46, and "hello" keeps "hell". For an empty text, Math.max holds the end
		// index at 0.
		int max = Math.min(s.length(), 48);
		return s.substring(0, Math.max(max-1, 0)) + "......";
	}
	
	/**
	 * A null attach list yields an empty list, so callers can iterate without a null check.
	 */
	public List<ModelAttach> getAttaches()
	{
		List<Attach> attaches = _comment.getAttaches();
		List<ModelAttach> list = new ArrayList<ModelAttach>();
		if (attaches == null)
			return list;
		
		for (Attach attach : attaches)
		{
			ModelAttach model = new ModelAttach();
			model.setAttach(attach);
			list.add(model);
		}
		return list;
	}
	
	/**
	 * Turns minutes into hh:mm, so 135 gives "02:15". Hours are not capped, so 6000 gives
	 * "100:00".
	 */
	public String getTimeSpend() {
		int h = _comment.getTimeSpend() / 60;
		int m = _comment.getTimeSpend() % 60;
		return (h < 10 ? "0" + h : h) + ":" + (m < 10 ? "0" + m : m);
	}

	/**
	 * Returns HTML. For a best answer it is a sprite from icons.gif with a localized tooltip;
	 * otherwise it is an empty div.
	 */
	public String getIcon(){
		return _comment.isBest() ? "<div style=\"background:url('./img/icons.gif') no-repeat 0px -32px\" title=\"" + AppGlobal.getAppConstants().bestAnswer() + "\">&#160;</div>"
							: "<div>&#160;</div>";
	}
}
