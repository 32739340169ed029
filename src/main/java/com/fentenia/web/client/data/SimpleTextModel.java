/*
 * Pairs a display string with any Serializable value as a GXT bean model. The text and value are
 * independent fields, and either may stay null.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

public class SimpleTextModel implements Serializable,BeanModelTag{
	private String _txt;
	private Serializable _value;
	
	public SimpleTextModel(){
		
	}
	
	/**
	 * The text stays null until setText is called.
	 */
	public SimpleTextModel(Serializable value){
		_value=value;
	}
	
	public void setText(String txt){
		_txt=txt;
	}
	
	public String getText(){
		return _txt;
	}
	
	public void setValue(Serializable v){
		_value=v;
	}
	
	public Serializable getValue(){
		return _value;
	}
}
