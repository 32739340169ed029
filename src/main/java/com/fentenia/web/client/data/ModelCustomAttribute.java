/*
 * Presents a CustomAttribute in GXT with a localized type label and a default value as text. Both
 * texts come from switching on the attribute's numeric type code, 0 to 5. setCustomAttribute must
 * run before the getters.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.CustomAttribute;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.AppGlobal.DateFormat;

import java.io.Serializable;
import java.util.Date;

public class ModelCustomAttribute implements Serializable, BeanModelTag
{
	private CustomAttribute _customAttribute;
	public ModelCustomAttribute() {
		
	}
	
	public void setCustomAttribute(CustomAttribute attribute) {
		_customAttribute = attribute;
	}
	
	public CustomAttribute getCustomAttribute() {
		return _customAttribute;
	}
	
	public String getName(){
		return _customAttribute.getName();
	}
	
	/**
	 * Codes outside 0 to 5 get the localized "unknown" label, not an exception.
	 */
	public String getType() {
		switch(_customAttribute.getType()) {
		case 0: // text
			return AppGlobal.getAppConstants().txtText();
		case 1: // number
			return AppGlobal.getAppConstants().txtNumber();
		case 2: // currency
			return AppGlobal.getAppConstants().txtCurrency();
		case 3: // date/time
			return AppGlobal.getAppConstants().txtDate();
		case 4: // enumeration
			return AppGlobal.getAppConstants().txtEnumeration();
		case 5: // multi-line text
			return AppGlobal.getAppConstants().txtMultiLineText();
		}
		return AppGlobal.getAppConstants().unknown();
	}
	
	/**
	 * The date/time type (3) is formatted with seconds, and every other known type uses
	 * String.valueOf. A null default or an unknown type code gives "".
	 */
	public String getDefaultValue() {
		switch(_customAttribute.getType()) {
		case 0:
			return _customAttribute.getDefaultValue() == null ? "" : String.valueOf(_customAttribute.getDefaultValue());
		case 1:
			return _customAttribute.getDefaultValue() == null ? "" : String.valueOf(_customAttribute.getDefaultValue());
		case 2:
			return _customAttribute.getDefaultValue() == null ? "" : String.valueOf(_customAttribute.getDefaultValue());
		case 3:
			// A type-3 attribute must store a Date as its default; any other object throws
			// ClassCastException here.
			Date d = (Date)_customAttribute.getDefaultValue();
			return d == null ? "" : AppGlobal.formatDate(d, DateFormat.YMD_HMS);
		case 4:
			return _customAttribute.getDefaultValue() == null ? "": String.valueOf(_customAttribute.getDefaultValue());
		case 5:
			return _customAttribute.getDefaultValue() == null ? "" : String.valueOf(_customAttribute.getDefaultValue());
		}
		return "";
	}
	
	public boolean getVisibleToUser() {
		return _customAttribute.isVisibleToUser();
	}
	
	public boolean getRequired() {
		return _customAttribute.isRequired();
	}
}
