/*
 * A form for writing an FAQ entry and saving it through remote services, either as a draft or as a
 * finished FAQ. It can be prefilled from a Ticket (subject plus comments) or from an existing FAQ.
 * The constructor builds the question field, the HTML answer editor and the visibility checkbox,
 * then calls loadData, which may fill the answer later from a server reply. Both save paths run
 * through submitData. There, buildFAQ copies the fields and carries over the ID or ticket of the
 * object the panel was opened with. The draft path remembers the returned Draft in _draft so that
 * later saves update it. Subclasses react to success through submitCallback and saveDraftCallback.
 */
package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.Style.HorizontalAlignment;
import com.extjs.gxt.ui.client.Style.VerticalAlignment;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.FormPanel.LabelAlign;
import com.extjs.gxt.ui.client.widget.form.HtmlEditor;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormData;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.safehtml.shared.UriUtils;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.Draft;
import com.fentenia.data.FAQ;
import com.fentenia.data.Ticket;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelAttach;
import com.fentenia.web.client.data.ModelComment;

import java.io.Serializable;
import java.util.List;

public class AddFAQPanel extends FormPanel {

	private TextField<String> _qField;
	private HtmlEditor _aEditor;
	private CheckBox _chkVisible;

	/**
	 * The Ticket or FAQ the form was opened with, kept so buildFAQ can put its ID or ticket into
	 * the FAQ being saved.
	 */
	private Serializable _obj;

	/**
	 * The draft this form saves into; null until the first successful draft save or setDraft,
	 * after which its ID is reused and addDraft is told a draft exists.
	 */
	private Draft _draft;

	/**
	 * When true, loadFAQ reads the answer from the given FAQ instead of requesting it from the
	 * server.
	 */
	private boolean _fromDraft;

	public AddFAQPanel(Serializable obj) {
		this(obj, false);
	}

	/**
	 * 
	 * @param obj
	 *            Ticket or FAQ used to fill the form, may be null
	 * @param fromDraft
	 *            True if the given FAQ already holds its answer, false loads the answer from the server
	 */
	public AddFAQPanel(Serializable obj, boolean fromDraft) {
		super();

		this._obj = obj;
		this._fromDraft = fromDraft;

		setHeaderVisible(false);
		setLabelAlign(LabelAlign.TOP);

		setLayoutOnChange(true);

		_qField = new TextField<String>();
		_qField.setFieldLabel(AppGlobal.getAppConstants().labelQ());
		_qField.focus();

		_aEditor = new HtmlEditor();
		_aEditor.setHeight(280);
		_aEditor.setFieldLabel(AppGlobal.getAppConstants().labelA());

		add(_qField, new FormData("100%"));
		add(_aEditor, new FormData("100%"));

		_chkVisible = new CheckBox();
		_chkVisible.setBoxLabel(AppGlobal.getAppConstants().labelVisibleToUser());
		_chkVisible.setFieldLabel("");
		_chkVisible.setLabelSeparator("&nbsp;");
		_chkVisible.setValue(true);

		HorizontalPanel btnPanel = new HorizontalPanel();
		
		TableData td1 = new TableData(HorizontalAlignment.LEFT, VerticalAlignment.MIDDLE);
		td1.setWidth("245px");
		btnPanel.add(_chkVisible, td1);

		Button btnSave = new Button(AppGlobal.getAppConstants().saveAsDraft(), new SelectionListener<ButtonEvent>() {

			@Override
			public void componentSelected(ButtonEvent ce) {
				// Passes the current draft back in; saveDraft only adopts an argument while none
				// is held, so this simply triggers a draft save.
				saveDraft(_draft);
			}

		});
		
		TableData td2 = new TableData(HorizontalAlignment.RIGHT, VerticalAlignment.MIDDLE);
		td2.setWidth("220px");
		// An empty filler cell 220px wide that pushes the save button to the right of the
		// checkbox.
		btnPanel.add(new Html(""), td2);
		
		TableData td3 = new TableData(HorizontalAlignment.RIGHT, VerticalAlignment.MIDDLE);
		td3.setWidth("80px");
		
		btnPanel.add(btnSave, td3);
		add(btnPanel, new FormData("100%"));

		// Runs last because it writes into the fields created above.
		loadData(obj);
	}

	private void loadData(Serializable obj) {
		if (obj == null)
			return;

		// Any other type is ignored and the form stays empty.
		if (obj instanceof Ticket) {
			loadTicket((Ticket) obj);
		} else if (obj instanceof FAQ) {
			loadFAQ((FAQ) obj);
		}
	}

	/**
	 * Uses the ticket subject as question and all ticket comments as answer.
	 * 
	 * @param ticket
	 */
	private void loadTicket(Ticket ticket) {
		_qField.setValue(ticket.getSubject());

		// The question is filled at once; the answer editor stays empty until this request
		// returns.
		ServiceProvider.getInstance().getTicketService().getAllTicketComments(ticket.getID(), true, new AsyncCallback<List<ModelComment>>() {

			@Override
			public void onFailure(Throwable cause) {
				AppGlobal.handleRequestException(cause);
			}

			@Override
			public void onSuccess(List<ModelComment> result) {
				// An empty or null comment list leaves the editor unchanged.
				if (result == null || result.size() <= 0)
					return;

				StringBuffer sb = new StringBuffer();

				int len = result.size();

				for (int i = 0; i < len; i++) {
					ModelComment mc = result.get(i);

					sb.append(mc.getComment());
					
					List<ModelAttach> attaches = mc.getAttaches();
					if (attaches != null && attaches.size() > 0) {
						for (ModelAttach ma : attaches) {
							sb.append("<div class=\"comment-item-lnk\" style=\"font-size:10px;padding-left:15px\"><a href=\"")
							.append(SafeHtmlUtils.htmlEscape(UriUtils.sanitizeUri(String.valueOf(ma.getLink()))))
							.append("\" target=\"_blank\">").append(SafeHtmlUtils.htmlEscape(String.valueOf(ma.getDisplayName())))
							.append("</a></div>");
						}
					}
					
					// Separators go only between comments, so three comments get two dividers.
					if (i < len - 1) {
						sb.append("<div style=\"height:1px;overflow:hidden;background:gray;margin:10px 0px\">&nbsp;</div>");
					}
				}

				_aEditor.setValue(sb.toString());

			}

		});
	}

	/**
	 * Unless the FAQ comes from a draft, its answer is loaded in a separate request.
	 * 
	 * @param faq
	 */
	private void loadFAQ(FAQ faq) {
		_qField.setValue(faq.getQuestion());

		if (_fromDraft) {
			_aEditor.setValue(faq.getAnswer());
		} else {
			ServiceProvider.getInstance().getFAQService().getFAQ(faq.getID(), new AsyncCallback<FAQ>() {

				@Override
				public void onFailure(Throwable cause) {
					AppGlobal.handleRequestException(cause);
				}

				@Override
				public void onSuccess(FAQ result) {
					if (result != null) {
						_aEditor.setValue(result.getAnswer());
					} else {
						AppGlobal.alert(AppGlobal.getAppConstants().getFAQFailed());
					}
				}

			});
		}

		// Set right away, even while the answer request is still pending.
		_chkVisible.setValue(faq.isVisible());
	}

	protected void submitCallback() {
		AppGlobal.alert(AppGlobal.getAppConstants().addFaqSucceed());
	}

	protected void saveDraftCallback(Draft draft) {

	}

	private boolean checkInput() {
		String q = _qField.getValue();
		if (q == null || q.trim().length() == 0) {
			AppGlobal.alert(AppGlobal.getAppConstants().questionRequired());
			return false;
		}

		String a = _aEditor.getValue();
		if (a == null || a.trim().length() == 0) {
			AppGlobal.alert(AppGlobal.getAppConstants().answerRequired());
			return false;
		}

		return true;
	}

	/**
	 * With all true, input checks are skipped so an incomplete draft can be saved; only a real
	 * submit requires question and answer.
	 */
	private FAQ buildFAQ(boolean all) {
		if (!all) {
			if (!checkInput())
				return null;
		}

		FAQ faq = new FAQ();
		faq.setQuestion(_qField.getValue());

		faq.setAnswer(_aEditor.getValue());

		if (_obj != null && _obj instanceof FAQ) {
			faq.setID(((FAQ) _obj).getID());
			
			if (((FAQ)_obj).getTicket() != null)
				faq.setTicket(((FAQ) _obj).getTicket());
		} else if (_obj != null && _obj instanceof Ticket) {
			faq.setTicket((Ticket) _obj);
		}

		// Visibility is only written when unchecked; when checked, the FAQ keeps whatever default
		// it was created with.
		if (!_chkVisible.getValue())
			faq.setVisible(false);

		return faq;
	}

	/**
	 * An already held draft wins over the argument, so repeated saves keep updating the same
	 * draft.
	 */
	public void saveDraft(Draft draft) {
		if (_draft == null)
			_draft = draft;

		submitData(true);
	}

	public void setDraft(Draft draft) {
		_draft = draft;
	}

	public void doSubmit() {
		submitData(false);
	}

	private void submitData(final boolean asDraft) {
		final FAQ faq = buildFAQ(asDraft);
		if (faq == null) {
			return;
		}

		if (asDraft) {
			Draft draft = new Draft();
			draft.setType(5);
			draft.setData(faq);
			// The name is the type number as text.
			draft.setName(draft.getType() + "");

			// Reusing the held ID, together with the true flag below, makes this save target the
			// existing draft.
			if (_draft != null)
				draft.setID(_draft.getID());

			ServiceProvider.getInstance().getUserService().addDraft(draft, _draft != null, new AsyncCallback<Draft>() {

				@Override
				public void onFailure(Throwable cause) {
					AppGlobal.handleRequestException(cause);
				}

				@Override
				public void onSuccess(Draft result) {
					if (result == null) {
						AppGlobal.alert(AppGlobal.getAppConstants().addFailed());
					} else {
						// Stores the returned draft so the next save updates it instead of adding
						// another.
						_draft = result;
						saveDraftCallback(result);
					}
				}

			});
		} else {
			// A submit always goes through addFAQ, with the ID copied from an opened FAQ if there
			// was one.
			ServiceProvider.getInstance().getFAQService().addFAQ(faq, new AsyncCallback<FAQ>() {

				@Override
				public void onFailure(Throwable cause) {
					AppGlobal.handleRequestException(cause);
				}

				@Override
				public void onSuccess(FAQ result) {
					if (result == null) {
						AppGlobal.alert(AppGlobal.getAppConstants().addFailed());
					} else {
						submitCallback();
					}
				}

			});
		}
	}

	public void setEditorHeight(int height) {
		_aEditor.setHeight(height);
	}

}
