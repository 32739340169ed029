/*
 * Wraps an Announcement so GXT can read it as a bean through its getters, for display.
 * setAnnouncement must be called before any getter, because each getter reads the held
 * announcement directly. The from and to dates are turned into year-month-day hour-minute text,
 * and "-" stands in when a date is not set.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.AppGlobal.DateFormat;
import com.vellelor.web.shared.Announcement;

import java.io.Serializable;

public class ModelAnnouncement implements Serializable, BeanModelTag
{
	private Announcement announcement;
	public ModelAnnouncement() {}
	
	public void setAnnouncement(Announcement announcement)
	{
		this.announcement = announcement;
	}
	
	public Announcement getAnnouncement() {
		return this.announcement;
	}
	
	public String getTitle() {
		return announcement.getTitle();
	}
	
	public String getContent() {
		return announcement.getContent();
	}
	
	public String getFrom() {
		if (announcement.getFrom() == null) return "-";
		return AppGlobal.formatDate(announcement.getFrom(), DateFormat.YMD_HM);
	}
	
	public String getTo() {
		if (announcement.getTo() == null) return "-";
		return AppGlobal.formatDate(announcement.getTo(), DateFormat.YMD_HM);
	}
	
	public boolean getVisibleToEndUser() {
		return announcement.visibleToEndUser();
	}
}
