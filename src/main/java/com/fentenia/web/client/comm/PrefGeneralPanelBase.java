package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.Style.Scroll;

/** A page of general preferences, without header and borders. */
public abstract class PrefGeneralPanelBase extends PrefPanel {

	protected PrefGeneralPanelBase() {
		setHeaderVisible(false);
		setBorders(false);
		setBodyBorder(false);
		setScrollMode(Scroll.AUTO);
	}
}
