package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.Attach;
import com.fentenia.data.TicketComment;
import com.fentenia.web.client.AppGlobal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ModelComment implements Serializable, BeanModelTag {

	private TicketComment _comment;
	
	public ModelComment(){
		
	}
	
	
	public void setTicketComment(TicketComment comment){
		_comment = comment;
	}
	
	public TicketComment getTicketComment(){
		return _comment;
	}
	
	public String getComment(){
		return _comment.getContent();
	}
	
	public String getReplyEmail(){
		return _comment.getReplyEmail()==null ? "" : _comment.getReplyEmail().getEmail();
	}
	
	public String getCommentDate(){
		return AppGlobal.formatDate(_comment.getDate(), AppGlobal.DateFormat.YMD_HM);
	}
	
	public String getCommenter(){
		return _comment.getCommenter().getName();
	}
	
	public String getSummary(){
		String text = "";
		if (_comment.getSummary()==null || _comment.getSummary().trim().length()==0){
			if (_comment.getContent()!=null)
				text = AppGlobal.stripTags(_comment.getContent()).trim();
		}else{
			text = _comment.getSummary();
		}
		int len = Math.min(text.length(), 48);
		return text.substring(0, Math.max(len-1, 0)) + "......";
	}
	
	public List<ModelAttach> getAttaches(){
		List<Attach> attaches = _comment.getAttaches();
		List<ModelAttach> mattaches = new ArrayList<ModelAttach>();
		if (attaches == null)
			return mattaches;
		for (Attach attach : attaches){
			ModelAttach ma = new ModelAttach();
			ma.setAttach(attach);
			mattaches.add(ma);
		}
		return mattaches;
	}
	
	public String getTimeSpend(){
		int hours = _comment.getTimeSpend() / 60;
		int mins = _comment.getTimeSpend() % 60;
		return (hours<10 ? "0"+hours : hours) + ":" + (mins<10 ? "0"+mins : mins);
	}
	
	public String getIcon(){
		return _comment.isBest() ? "<div style=\"background:url('./img/icons.gif') no-repeat 0px -32px\" title=\"" + AppGlobal.getAppConstants().bestAnswer() + "\">&#160;</div>"
							: "<div>&#160;</div>";
	}
}
