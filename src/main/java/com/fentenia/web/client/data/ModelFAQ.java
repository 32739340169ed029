/*
 * Wraps one FAQ for GXT bean-model binding; the FAQ is only stored and handed back as it was set.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.FAQ;

import java.io.Serializable;

public class ModelFAQ implements Serializable, BeanModelTag {
	private FAQ _faq;

	public void setFAQ(FAQ faq) {
		_faq = faq;
	}

	public FAQ getFAQ() {
		return _faq;
	}
}
