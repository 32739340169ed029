/*
 * Shows a LogEvent in GXT with the acting user's name, a date to the minute, the action, a
 * description and a summary. setLogEvent must run before the getters.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.LogEvent;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.AppGlobal.DateFormat;

import java.io.Serializable;

public class ModelLogEvent implements Serializable, BeanModelTag
{
	private LogEvent _logEvent;
	public ModelLogEvent() {
		
	}
	
	public void setLogEvent(LogEvent event) {
		_logEvent = event;
	}
	
	public LogEvent getLogEvent() {
		return _logEvent;
	}
	
	/**
	 * Needs a non-null user on the event; there is no "-" fallback here.
	 */
	public String getUser() {
		return _logEvent.getUser().getName();
	}
	public String getDate(){
		return AppGlobal.formatDate(_logEvent.getDate(), DateFormat.YMD_HM);
	}
	
	public String getAction() {
		return _logEvent.getAction();
	}
	
	public String getDescription() {
		return _logEvent.getDescription();
	}
	
	public String getSummary() {
		return _logEvent.getSummary();
	}
}
