package com.fentenia.web.client.tech;

import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.comm.PrefGeneralPanelBase;

/**
 * The preference panel for general settings, currently includes the signature 
 * only. 
 *
 */
public class PrefGeneralPanel extends PrefGeneralPanelBase {

	private TextArea _signatureArea;

	/**
	 * Create an instance of this class.
	 */
	public PrefGeneralPanel() {
		FieldSet f = new FieldSet();
		f.setStyleAttribute("margin", "10px");
		FormLayout layout = new FormLayout();
		layout.setLabelWidth(120);
		layout.setDefaultWidth(250);
		f.setLayout(layout);
		f.setHeadingHtml(AppGlobal.getAppConstants().signature());
		_signatureArea = new TextArea();
		_signatureArea.setFieldLabel(AppGlobal.getAppConstants().signature());
		// With no stored signature the area stays empty.
		if (AppGlobal.getPrefPersonal().getPrefGeneral().getSignature() != null) {
			_signatureArea.setValue(AppGlobal.getPrefPersonal().getPrefGeneral().getSignature());
		}
		f.add(_signatureArea);
		add(f);
	}

	@Override
	public void applySettings() {
		// for preference, we won't check the validity of the signature, that's 
		// up to the user
		AppGlobal.getPrefPersonal().getPrefGeneral().setSignature(_signatureArea.getValue());
		
		applyPersonalSettings(0);
	}
	

	@Override
	protected void applyCallback() {
	}
}
