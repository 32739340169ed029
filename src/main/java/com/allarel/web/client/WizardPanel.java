package com.allarel.web.client;

import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.layout.CardLayout;
import com.extjs.gxt.ui.client.widget.layout.RowData;
import com.extjs.gxt.ui.client.widget.layout.RowLayout;
import com.google.gwt.user.client.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * A wizard: a header, then a separator panel whose body shows one card at a time, and the
 * Previous, Next and Finish buttons. Next asks onNext(current card), which shows the next card
 * itself; Previous shows the card before and tells onPrevious(that card); Finish, offered on the
 * last card, asks onFinish(current card).
 */
public abstract class WizardPanel extends ContentPanel {
	private LayoutContainer separator;
	private final List<String> ids = new ArrayList<String>();
	private final List<Component> cards = new ArrayList<Component>();
	private String current;
	private final Button previous = new Button(AppGlobal.getConstants().previous());
	private final Button next = new Button(AppGlobal.getConstants().next());
	private final Button finish = new Button(AppGlobal.getConstants().finish());

	public WizardPanel() {
		setHeaderVisible(false);
		setLayout(new RowLayout());
		previous.addSelectionListener(new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent ce) {
				String id = ids.get(ids.indexOf(current) - 1);
				showCard(id);
				onPrevious(id);
			}
		});
		next.addSelectionListener(new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent ce) {
				onNext(current);
			}
		});
		finish.addSelectionListener(new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent ce) {
				onFinish(current);
			}
		});
		addButton(previous);
		addButton(next);
		addButton(finish);
	}

	@Override
	protected void onRender(Element parent, int index) {
		init();
		super.onRender(parent, index);
	}

	public void setHeader(Component header, int height) {
		insert(header, 0, new RowData(1, height));
	}

	/** The panel that holds the cards; it is laid out under the header and fills the rest. */
	public void setSeparator(LayoutContainer separator) {
		this.separator = separator;
		separator.setLayout(new CardLayout());
		add(separator, new RowData(1, 1));
	}

	public LayoutContainer getSeparator() {
		return separator;
	}

	public void addCard(String id, Component card) {
		ids.add(id);
		cards.add(card);
		separator.add(card);
	}

	public void showCard(String id) {
		current = id;
		int index = ids.indexOf(id);
		((CardLayout) separator.getLayout()).setActiveItem(cards.get(index));
		previous.setEnabled(index > 0);
		next.setVisible(index < ids.size() - 1);
		finish.setVisible(index == ids.size() - 1);
	}

	public abstract void init();

	public abstract void onPrevious(String currentStepId);

	public abstract boolean onNext(String currentStepId);

	public abstract boolean onFinish(String currentStepId);
}
