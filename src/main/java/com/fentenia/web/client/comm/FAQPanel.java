/*
 * Builds a tab that lists FAQs in a paged grid and opens each one in a window. A BasePagingLoader
 * pulls pages through an RpcProxy that stamps the current search condition into every load config
 * before calling FAQService.getFAQs. The condition field that search sets is therefore shared
 * state, read on each load, including moves on the paging bar. Tool bar buttons route through
 * button to view, edit, delete and drafts. edit hosts AddFAQPanel in a modal window and reloads
 * the grid once it submits, and the drafts window lists the user's drafts of type 5 and reopens
 * one in edit.
 */
package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.Style.Scroll;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.fentenia.data.Draft;
import com.fentenia.data.FAQ;
import com.fentenia.data.FAQSearchCondition;
import com.fentenia.web.client.AppConstants;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelDraft;
import com.fentenia.web.client.data.ModelFAQ;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The FAQs tab: a page of FAQs, all of them or those a keyword finds (the server's index), each read in a window.
 * Staff (editable) add, edit and delete them with AddFAQPanel in a window, and open again the FAQ drafts they saved.
 */
public class FAQPanel extends ContentPanel {
	/**
	 * Rows per page; the paging bar, the first load and every search use the same size, so page
	 * offsets line up.
	 */
	private static final int PAGE = 20;
	private final AppConstants c = AppGlobal.getAppConstants();
	/**
	 * Fetches pages through the RpcProxy, and its BeanModelReader wraps the returned ModelFAQ
	 * beans as BeanModels for the grid's store.
	 */
	private final PagingLoader<PagingLoadResult<ModelData>> loader;
	private final Grid<BeanModel> grid;
	private final TextField<String> keyword = new TextField<String>();
	/**
	 * Null lists every FAQ. search sets it and the proxy reads it on each load, so paging keeps
	 * the last search until the next one.
	 */
	private FAQSearchCondition condition;

	public FAQPanel(boolean editable) {
		setHeaderVisible(false);
		setLayout(new FitLayout());
		RpcProxy<PagingLoadResult<ModelFAQ>> proxy = new RpcProxy<PagingLoadResult<ModelFAQ>>() {
			// Runs on every load, including paging bar moves and reloads; writing the condition
			// into the config here makes each page request carry the search in effect at that
			// moment.
			@Override
			protected void load(Object config, AsyncCallback<PagingLoadResult<ModelFAQ>> callback) {
				((PagingLoadConfig) config).set("condition", condition);
				ServiceProvider.getInstance().getFAQService().getFAQs((PagingLoadConfig) config, callback);
			}
		};
		loader = new BasePagingLoader<PagingLoadResult<ModelData>>(proxy, new BeanModelReader());
		ColumnConfig question = new ColumnConfig("question", c.labelQ(), 600);
		question.setRenderer(new GridCellRenderer<BeanModel>() {
			public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
					ListStore<BeanModel> store, Grid<BeanModel> grid) {
				// Escapes the question so any markup in it shows as text; String.valueOf turns a
				// null question into "null" instead of throwing.
				return SafeHtmlUtils.htmlEscape(String.valueOf(faq(model).getQuestion()));
			}
		});
		// The store is bound to the loader, so each load replaces the rows shown.
		grid = new Grid<BeanModel>(new ListStore<BeanModel>(loader), new ColumnModel(Arrays.asList(question)));
		grid.setAutoExpandColumn("question");
		// A double click opens the same read-only window as the View button.
		grid.addListener(Events.RowDoubleClick, new Listener<GridEvent<BeanModel>>() {
			public void handleEvent(GridEvent<BeanModel> e) {
				view(faq(e.getModel()));
			}
		});
		add(grid);

		ToolBar bar = new ToolBar();
		keyword.addKeyListener(new KeyListener() {
			@Override
			public void componentKeyPress(ComponentEvent event) {
				// Enter runs the same search as the Search button.
				if (event.getKeyCode() == KeyCodes.KEY_ENTER)
					search();
			}
		});
		bar.add(keyword);
		bar.add(new Button(c.txtSearch(), new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent ce) {
				search();
			}
		}));
		bar.add(button(c.view(), 0));
		// Add, edit, delete and drafts appear only on editable panels; their codes 1 to 4 must
		// match the dispatch in button.
		if (editable) {
			bar.add(button(c.add(), 1));
			bar.add(button(c.edit(), 2));
			bar.add(button(c.delete(), 3));
			bar.add(button(c.drafts(), 4));
		}
		setTopComponent(bar);
		PagingToolBar paging = new PagingToolBar(PAGE);
		// Binding lets the paging bar's buttons call the loader with new offsets, which runs the
		// proxy again with the current condition.
		paging.bind(loader);
		setBottomComponent(paging);
		// The first page is loaded at construction while condition is still null, so every FAQ is
		// listed.
		loader.load(0, PAGE);
	}

	/**
	 * Never sent: its field puts FAQSearchCondition among the types FAQService's RPC carries, so that the condition can
	 * travel in a load config's properties (which FAQServiceImpl reads as "condition").
	 */
	static class SearchLoadConfig extends BasePagingLoadConfig {
		private static final long serialVersionUID = 1L;
		FAQSearchCondition condition;
	}

	/**
	 * Unwraps a grid row's FAQ; the row's bean must be a ModelFAQ, or the cast fails.
	 */
	private static FAQ faq(BeanModel model) {
		return ((ModelFAQ) model.getBean()).getFAQ();
	}

	private void search() {
		String text = keyword.getValue();
		// Cleared first, so a blank or whitespace-only keyword returns to listing every FAQ.
		condition = null;
		// A keyword is stored trimmed, so "  printer " searches for "printer".
		if (text != null && text.trim().length() > 0) {
			condition = new FAQSearchCondition();
			condition.setKeyword(text.trim());
		}
		// Restarts at offset 0, because the new result set may have fewer pages than the page
		// being shown.
		loader.load(0, PAGE);
	}

	/** A button of the tool bar: 0 view, 1 add, 2 edit, 3 delete (each but add on the selected FAQ), 4 drafts. */
	private Button button(String text, final int action) {
		return new Button(text, new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent ce) {
				// Read when the button is clicked, so it reflects the current selection.
				BeanModel selected = grid.getSelectionModel().getSelectedItem();
				// Add and drafts need no selection; the other codes return silently when nothing
				// is selected, and any code other than 0 or 2 falls through to delete.
				if (action == 1)
					edit(null, false, null);
				else if (action == 4)
					drafts();
				else if (selected == null)
					return;
				else if (action == 0)
					view(faq(selected));
				else if (action == 2)
					edit(faq(selected), false, null);
				else
					delete(faq(selected));
			}
		});
	}

	private void view(final FAQ faq) {
		// Asks the server for the FAQ again by its id and shows what comes back, not the grid row.
		ServiceProvider.getInstance().getFAQService().getFAQ(faq.getID(), new AsyncCallback<FAQ>() {
			public void onFailure(Throwable caught) {
				AppGlobal.handleRequestException(caught);
			}

			public void onSuccess(FAQ result) {
				// A null result means the server returned no FAQ for that id; an alert appears
				// instead of the window.
				if (result == null) {
					AppGlobal.alert(c.getFAQFailed());
					return;
				}
				Window w = new Window();
				w.setHeadingText(result.getQuestion());
				w.setSize(600, 400);
				w.setScrollMode(Scroll.AUTO);
				w.add(new Html("<div class='faq-answer' style='padding:8px'>" + result.getAnswer() + "</div>"));
				w.show();
			}
		});
	}

	private void delete(FAQ faq) {
		ServiceProvider.getInstance().getFAQService().deleteFAQ(faq.getID(), new AsyncCallback<String>() {
			public void onFailure(Throwable caught) {
				AppGlobal.handleRequestException(caught);
			}

			public void onSuccess(String result) {
				// Reloads with the last config, keeping the current page and search, whatever
				// string the server returned.
				loader.load();
			}
		});
	}

	/**
	 * The FAQ editor in a window: a new FAQ (null), one made of a Ticket, an FAQ to edit, or (fromDraft) the FAQ of a
	 * saved draft, which a later "Save as draft" replaces.
	 */
	public void edit(Serializable obj, boolean fromDraft, Draft draft) {
		final Window w = new Window();
		// The heading is the add text in every mode, edits included.
		w.setHeadingText(c.addFaq());
		w.setSize(700, 480);
		w.setModal(true);
		w.setLayout(new FitLayout());
		// The anonymous subclass hooks AddFAQPanel's callbacks: a submit closes the window and
		// reloads the current page, and a saved draft only shows a notice.
		final AddFAQPanel panel = new AddFAQPanel(obj, fromDraft) {
			@Override
			protected void submitCallback() {
				w.hide();
				loader.load();
			}

			@Override
			protected void saveDraftCallback(Draft saved) {
				AppGlobal.alert(c.draftSaved());
			}
		};
		// Only the drafts path passes a draft; the new, ticket and edit modes leave it null.
		if (draft != null)
			panel.setDraft(draft);
		w.add(panel);
		// The window supplies the submit button, and validating and sending happen in
		// panel.doSubmit.
		w.addButton(new Button(c.submit(), new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent ce) {
				panel.doSubmit();
			}
		}));
		w.show();
	}

	/** The user's FAQ drafts in a window; a double click opens one in the editor. */
	private void drafts() {
		// The config is ignored; the proxy wraps UserService.getDrafts so that the filtered list
		// feeds a plain list loader.
		RpcProxy<List<ModelDraft>> proxy = new RpcProxy<List<ModelDraft>>() {
			@Override
			protected void load(Object config, final AsyncCallback<List<ModelDraft>> callback) {
				ServiceProvider.getInstance().getUserService().getDrafts(new AsyncCallback<List<ModelDraft>>() {
					public void onFailure(Throwable caught) {
						// Forwards the failure so the loader and its store see the error.
						callback.onFailure(caught);
					}

					public void onSuccess(List<ModelDraft> result) {
						List<ModelDraft> faqs = new ArrayList<ModelDraft>();
						for (ModelDraft d : result)
							if (d.getDraft().getType() == 5)
								faqs.add(d);
						callback.onSuccess(faqs);
					}
				});
			}
		};
		BaseListLoader<ListLoadResult<ModelData>> drafts = new BaseListLoader<ListLoadResult<ModelData>>(proxy, new BeanModelReader());
		ColumnConfig name = new ColumnConfig("name", c.drafts(), 500);
		name.setRenderer(new GridCellRenderer<BeanModel>() {
			public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
					ListStore<BeanModel> store, Grid<BeanModel> grid) {
				// Casts the draft's data to FAQ, which depends on the type filter above; it shows
				// the draft's name and the question, escaped.
				return SafeHtmlUtils.htmlEscape(model.get("name") + ": " + ((FAQ) ((ModelDraft) model.getBean()).getDraft().getData()).getQuestion());
			}
		});
		final Window w = new Window();
		w.setHeadingText(c.drafts());
		w.setSize(520, 300);
		w.setLayout(new FitLayout());
		Grid<BeanModel> list = new Grid<BeanModel>(new ListStore<BeanModel>(drafts), new ColumnModel(Arrays.asList(name)));
		list.addListener(Events.RowDoubleClick, new Listener<GridEvent<BeanModel>>() {
			public void handleEvent(GridEvent<BeanModel> e) {
				// Hides the list before opening the editor, passing the draft's FAQ data with
				// fromDraft true and the draft itself, so that edit sets it on the panel.
				Draft draft = ((ModelDraft) e.getModel().getBean()).getDraft();
				w.hide();
				edit(draft.getData(), true, draft);
			}
		});
		w.add(list);
		w.show();
		// Loads after show, so the window appears empty and fills when getDrafts answers.
		drafts.load();
	}
}
