/*
 * Shows a ReplyEmail in GXT with its address, its SMTP host and whether it is the default.
 * setReplyEmail must run before the getters.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.ReplyEmail;

import java.io.Serializable;

public class ModelReplyEmail implements Serializable, BeanModelTag
{
	private ReplyEmail _replyEmail; 
	public ModelReplyEmail()
	{
		
	}
	
	public void setReplyEmail(ReplyEmail email) {
		_replyEmail = email;
	}
	
	public ReplyEmail getReplyEmail()
	{
		return _replyEmail;
	}
	
	public String getEmail() {
		return _replyEmail.getEmail();
	}
	
	/**
	 * Reads the host through the SMTP setting, so the reply email must carry one.
	 */
	public String getSmtp() {
		return _replyEmail.getSmtpSetting().getHost();
	}
	
	public boolean getDefault()
	{
		return _replyEmail.isDefault();
	}
}
