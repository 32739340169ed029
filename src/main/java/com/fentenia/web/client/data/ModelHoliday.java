/*
 * Shows a Holiday in GXT as a formatted date, a description and a repeat flag. setHoliday must run
 * before the getters.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.Holiday;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.AppGlobal.DateFormat;

import java.io.Serializable;

public class ModelHoliday implements Serializable, BeanModelTag 
{
	private Holiday holiday;
	
	public ModelHoliday() {}
	
	public void setHoliday(Holiday holiday) {
		this.holiday = holiday;
	}
	
	public Holiday getHoliday() {
		return this.holiday;
	}
	
	/**
	 * Formats the date without time, using the three-argument formatDate with false, which no
	 * other model here passes.
	 */
	public String getDate() {
		return AppGlobal.formatDate(holiday.getDate(), DateFormat.YMD, false);
	}
	
	public String getDescription() {
		return holiday.getDescription();
	}
	
	public boolean getRepeat() {
		return holiday.isRepeat();
	}
}
