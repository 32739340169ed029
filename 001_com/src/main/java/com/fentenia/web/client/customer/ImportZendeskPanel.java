package com.fentenia.web.client.customer;

import com.extjs.gxt.ui.client.widget.ContentPanel;

/** The Zendesk import screen (act=import&from=zendesk); its form comes with the import screens. */
public class ImportZendeskPanel extends ContentPanel {

	public ImportZendeskPanel() {
		setHeadingText("Zendesk");
	}
}
