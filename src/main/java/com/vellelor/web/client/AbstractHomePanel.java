package com.vellelor.web.client;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.layout.ColumnData;
import com.extjs.gxt.ui.client.widget.layout.ColumnLayout;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.vellelor.web.shared.Announcement;

import java.util.List;
import java.util.Map;

/**
 * What the home panels of the three roles (mgr, end, agent) share: the welcome page and the news on the left, the
 * summary and the customer's facts on the right. A news item opens in full in a window. Each role's panel names the
 * summary and fact keys it shows, in order; a row's label is the HomeConstants text of its key.
 */
public abstract class AbstractHomePanel extends LayoutContainer {

    protected HomeConstants constants = GWT.create(HomeConstants.class);

    protected AbstractHomePanel(boolean welcome, final String[] summaryKeys, final String[] factKeys) {
        setStyleName("home-panel");
        setScrollMode(Style.Scroll.AUTO);
        setLayout(new ColumnLayout());
        LayoutContainer left = new LayoutContainer();
        LayoutContainer right = new LayoutContainer();
        add(left, new ColumnData(.6));
        add(right, new ColumnData(.4));
        VelleLorServiceAsync service = ServiceProvider.getInstance().getHomeService();

        if (welcome) {
            final LayoutContainer box = box(left, null);
            service.getWelcome(new Reply<Announcement>() {
                public void onSuccess(Announcement a) {
                    if (a == null) {
                        box.hide();
                    } else {
                        box.add(new Html("<h3>" + SafeHtmlUtils.htmlEscape(String.valueOf(a.getTitle())) + "</h3>" + a.getContent()));
                    }
                }
            });
        }

        final LayoutContainer news = box(left, constants.news());
        service.getNews(new Reply<List<Announcement>>() {
            public void onSuccess(List<Announcement> list) {
                if (list == null || list.isEmpty()) {
                    news.add(new Html(constants.noNews()));
                    return;
                }
                for (final Announcement a : list) {
                    Anchor title = new Anchor(String.valueOf(a.getTitle()));
                    title.setStyleName("home-news-item");
                    title.addClickHandler(new ClickHandler() {
                        public void onClick(ClickEvent event) {
                            openNews(a);
                        }
                    });
                    news.add(title);
                    String from = a.getFrom() == null ? "" : DateTimeFormat.getFormat("yyyy-MM-dd").format(a.getFrom()) + " ";
                    news.add(new Html("<p>" + from + a.getContent() + "</p>"));
                }
            }
        });

        final LayoutContainer summary = box(right, constants.summary());
        service.getSummary(new Reply<Map<String, String>>() {
            public void onSuccess(Map<String, String> values) {
                summary.add(table(summaryKeys, values));
            }
        });

        final LayoutContainer facts = box(right, constants.account());
        service.getCustomerInfo(new Reply<Map<String, String>>() {
            public void onSuccess(Map<String, String> values) {
                facts.add(table(factKeys, values));
            }
        });
    }

    /** A box with a heading (none when null) added to the column; it lays itself out again when filled. */
    private LayoutContainer box(LayoutContainer column, String heading) {
        LayoutContainer box = new LayoutContainer();
        box.setStyleName("home-box");
        box.setLayoutOnChange(true);
        if (heading != null) {
            box.add(new Html("<h3>" + heading + "</h3>"));
        }
        column.add(box);
        return box;
    }

    /** The rows of the keys that have a value, label then value. */
    private Html table(String[] keys, Map<String, String> values) {
        StringBuilder buff = new StringBuilder("<table>");
        for (String key : keys) {
            if (values != null && values.get(key) != null) {
                buff.append("<tr><td>").append(constants.getString(key)).append(":</td><td>")
                        .append(SafeHtmlUtils.htmlEscape(values.get(key))).append("</td></tr>");
            }
        }
        return new Html(buff.append("</table>").toString());
    }

    /** The whole news item, fetched again (the list holds the start of a long one), in a window. */
    private void openNews(Announcement a) {
        ServiceProvider.getInstance().getHomeService().getAnnouncement(a, new Reply<Announcement>() {
            public void onSuccess(Announcement full) {
                if (full == null) {
                    return;
                }
                final com.extjs.gxt.ui.client.widget.Window window = new com.extjs.gxt.ui.client.widget.Window();
                window.setModal(true);
                window.setHeadingText(full.getTitle());
                window.setLayout(new FitLayout());
                window.setSize(500, 350);
                window.setScrollMode(Style.Scroll.AUTO);
                Html content = new Html(full.getContent());
                content.setStyleName("about-panel");
                window.add(content);
                window.setButtonAlign(Style.HorizontalAlignment.CENTER);
                window.addButton(new Button(constants.ok(), new SelectionListener<ButtonEvent>() {
                    public void componentSelected(ButtonEvent event) {
                        window.hide();
                    }
                }));
                window.show();
            }
        });
    }

    /** A reply of the home service; a failure is shown as VelleLor shows it. */
    abstract static class Reply<T> implements AsyncCallback<T> {
        public void onFailure(Throwable e) {
            Window.alert("Throwable:" + e);
        }
    }
}
