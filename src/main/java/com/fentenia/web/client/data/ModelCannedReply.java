/*
 * Exposes a CannedReply's ID, name and reply text as bean properties for GXT. setCannedReply must
 * be called first, since every getter reads the held reply directly.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.CannedReply;

import java.io.Serializable;

public class ModelCannedReply implements Serializable, BeanModelTag
{
	private CannedReply _cannedReply; 
	public ModelCannedReply()
	{
		
	}
	
	public void setCannedReply(CannedReply reply) {
		_cannedReply = reply;
	}
	
	public CannedReply getCannedReply()
	{
		return _cannedReply;
	}
	
	public long getID()
	{
		return _cannedReply.getID();
	}
	public String getName() {
		return _cannedReply.getName();
	}
	public String getReply()
	{
		return _cannedReply.getReply();
	}
}
