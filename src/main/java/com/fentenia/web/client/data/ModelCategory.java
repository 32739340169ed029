/*
 * Exposes a TicketCategoryBase's category name and description as bean properties for GXT views.
 * The getters read the category given to setTicketCategory, so that setter must run before them.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.TicketCategoryBase;

import java.io.Serializable;

public class ModelCategory implements Serializable, BeanModelTag
{
	private TicketCategoryBase _category;
	public ModelCategory() {
		
	}
	
	public void setTicketCategory(TicketCategoryBase category)
	{
		_category = category;
	}
	
	public TicketCategoryBase getTicketCategory() {
		return _category;
	}
	
	public String getCategory() {
		return _category.getCategory();
	}
	
	public String getDescription()
	{
		return _category.getDescription();
	}
}
