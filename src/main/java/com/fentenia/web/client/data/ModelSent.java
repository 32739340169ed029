/*
 * Shows a Sent record in GXT with its subject, sender, recipient and a date to the second. setSent
 * must run before the getters.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.Sent;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.AppGlobal.DateFormat;

import java.io.Serializable;

public class ModelSent implements Serializable, BeanModelTag
{
	private Sent _sent;
	public ModelSent() {
		
	}
	
	public void setSent(Sent sent) {
		_sent = sent;
	}
	
	public Sent getSent() {
		return _sent;
	}
	
	public String getSubject() {
		return _sent.getSubject();
	}
	
	public String getFrom() {
		return _sent.getFrom();
	}
	
	public String getTo() {
		return _sent.getTo();
	}
	
	/**
	 * Shows "-" when no date is set.
	 */
	public String getDate() {
		if (_sent.getDate() == null) return "-";
		return AppGlobal.formatDate(_sent.getDate(), DateFormat.YMD_HMS);
	}
}
