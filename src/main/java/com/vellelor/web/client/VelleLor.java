/*
 * Acts as the GWT entry point. On load it reads cid, c and d from the page's query string, sends
 * them to the home service's requiredData, and builds the page from the HomeData that comes back.
 * A logged-in result gets a border-layout viewport, with a header bar in the north region and a
 * tab panel in the center. Any other result sends the browser to the helpdesk page. The home tab
 * holds one of three HomePanel variants chosen by role flags, and every other tab only navigates
 * to the helpdesk page with a tab name, carrying one customer parameter along.
 */
package com.vellelor.web.client;

import com.extjs.gxt.ui.client.GXT;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.Style.LayoutRegion;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.extjs.gxt.ui.client.widget.Text;
import com.extjs.gxt.ui.client.widget.Viewport;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.RootPanel;
import com.vellelor.web.shared.HomeData;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no state besides the constants, so each tab handler and each header link reads the current
 * URL again when it runs.
 */
public class VelleLor implements EntryPoint {

    /**
     * Localized UI strings created through deferred binding; the outer class and the inner
     * AppHeader both use them for tab titles, link texts and the labels of the about dialog.
     */
    private HomeConstants constants = GWT.create(HomeConstants.class);

    /**
     * Only the asynchronous request is started here. The UI is built later in onSuccess, so
     * nothing is shown until the server answers.
     */
    public void onModuleLoad() {
        long customerId = 0L;
        String cid = this.getUrlParameter("cid");
        String c = this.getUrlParameter("c");
        String d = this.getUrlParameter("d");
        // A missing, blank or non-numeric cid leaves customerId at 0. For example, cid=abc, or "
        // 12 " with its spaces, makes parseLong throw, and the server receives "0".
        if (cid != null && cid.trim().length() > 0) {
            try {
                customerId = Long.parseLong(cid);
            } catch (NumberFormatException e) {
            }
        }

        Map<String, String> map = new HashMap<String, String>();
        // cid always holds a value, either the parsed number or 0. c and d go in as getParameter
        // returned them, so they are null when absent from the URL.
        map.put("cid", customerId + "");
        map.put("c", c);
        map.put("d", d);

        // On failure the error is only shown in an alert, and no viewport is built.
        ServiceProvider.getInstance().getHomeService().requiredData(map, new AsyncCallback<HomeData>() {
            public void onFailure(Throwable e) {
                Window.alert("Throwable:" + e);
            }

            public void onSuccess(HomeData data) {
                buildViewport(data);
            }
        });

    }

    /**
     * 构造viewport
     */
    private void buildViewport(HomeData data) {
        // A null response or a null title keeps the current browser title.
        if (data != null && data.getTitle() != null) {
            Window.setTitle(data.getTitle());
        }
        Viewport viewport = new Viewport();

        // A null response takes the same redirect branch as a response that is not logged in.
        if (data != null && data.isLogin()) {
            // The header gets a fixed north height of 36 pixels, the same height createLogo gives
            // the logo image; the tab panel fills the remaining center.
            viewport.setLayout(new BorderLayout());
            TabPanel panel = createTabPanel(data);
            viewport.add(new AppHeader(data), new BorderLayoutData(LayoutRegion.NORTH, 36));
            viewport.add(panel, new BorderLayoutData(LayoutRegion.CENTER));
        } else {
            // For a session that is not logged in, this is the same URL with vellelor.html
            // replaced by helpdesk.html, so the query string carries over.
            Window.Location.assign(Window.Location.getHref().replace("vellelor.html", "helpdesk.html"));
        }
        // The viewport is attached in both branches; in the redirect branch it stays empty.
        RootPanel.get().add(viewport);
    }

    /**
     * Picks one of three tab sets by checking role flags in order: MSP root, then end user, then
     * root, admin or agent. The first match wins, so a user flagged both MSP root and end gets the
     * manager set. If no branch matches, for example an MSP user that is neither root, end, admin
     * nor agent, the panel holds only the home tab.
     */
    private TabPanel createTabPanel(HomeData data) {
        TabPanel panel = new TabPanel();

        //Home
        TabItem home = new TabItem(constants.tabHome());
        home.setLayout(new FitLayout());
        home.setIconStyle("icon-home");
        // The same order picks the home content, but the fallback here is the agent panel for
        // anyone not MSP root and not end, including a user with no role flag at all. Each variant
        // receives true and the host-edition flag.
        if (data.isMsp() && data.isRoot()) {
            home.add(new com.vellelor.web.client.mgr.HomePanel(true, data.isHostEdition()));
        } else if (data.isEnd()) {
            home.add(new com.vellelor.web.client.end.HomePanel(true, data.isHostEdition()));
        } else {
            home.add(new com.vellelor.web.client.agent.HomePanel(true, data.isHostEdition()));
        }
        panel.add(home);


        //Dashboard
        if (data.isMsp() && data.isRoot()) {
            TabItem dashboard = new TabItem(constants.tabDashboard());
            dashboard.setIconStyle("icon-dashboard");
            panel.add(dashboard);
            dashboard.addListener(Events.Select, new Listener<ComponentEvent>() {
                public void handleEvent(ComponentEvent componentEvent) {
                    openHelpdeskTab("dashboard");
                }
            });

            //Customers
            TabItem customers = new TabItem(constants.tabCustomers());
            customers.setIconStyle("icon-customers");
            customers.addListener(Events.Select, new Listener<ComponentEvent>() {
                public void handleEvent(ComponentEvent componentEvent) {
                    openHelpdeskTab("customers");
                }
            });
            panel.add(customers);

            //Preferences
            TabItem preferences = new TabItem(constants.tabPreferences());
            preferences.setIconStyle("icon-preferences");
            preferences.addListener(Events.Select, new Listener<ComponentEvent>() {
                public void handleEvent(ComponentEvent componentEvent) {
                    openHelpdeskTab("preferences");
                }
            });
            panel.add(preferences);
        } else if (data.isEnd()) {
            //My Tickets
            TabItem myTickets = new TabItem(constants.tabMyTickets());
            myTickets.setIconStyle("icon-history");
            myTickets.addListener(Events.Select, new Listener<ComponentEvent>() {
                public void handleEvent(ComponentEvent componentEvent) {
                    openHelpdeskTab("myTickets");
                }
            });
            panel.add(myTickets);

            //FAQs
            TabItem faqs = new TabItem(constants.tabFAQs());
            faqs.setIconStyle("icon-faq");
            faqs.addListener(Events.Select, new Listener<ComponentEvent>() {
                public void handleEvent(ComponentEvent componentEvent) {
                    openHelpdeskTab("faqs");
                }
            });
            panel.add(faqs);

            //Profile
            TabItem profile = new TabItem(constants.tabProfile());
            profile.setIconStyle("icon-profile");
            profile.addListener(Events.Select, new Listener<ComponentEvent>() {
                public void handleEvent(ComponentEvent componentEvent) {
                    openHelpdeskTab("profile");
                }
            });
            panel.add(profile);
        } else if (data.isRoot() || data.isAdmin() || data.isAgent()) {
            //Dashboard
            TabItem dashboard = new TabItem(constants.tabDashboard());
            dashboard.setIconStyle("icon-dashboard");
            dashboard.addListener(Events.Select, new Listener<ComponentEvent>() {
                public void handleEvent(ComponentEvent componentEvent) {
                    openHelpdeskTab("dashboard");
                }
            });
            panel.add(dashboard);

            //Tickets
            TabItem tickets = new TabItem(constants.tabTickets());
            tickets.setIconStyle("icon-tickets");
            tickets.addListener(Events.Select, new Listener<ComponentEvent>() {
                public void handleEvent(ComponentEvent componentEvent) {
                    openHelpdeskTab("tickets");
                }
            });
            panel.add(tickets);

            //Report
            TabItem report = new TabItem(constants.tabReport());
            report.setIconStyle("icon-report");
            report.addListener(Events.Select, new Listener<ComponentEvent>() {
                public void handleEvent(ComponentEvent componentEvent) {
                    openHelpdeskTab("report");
                }
            });
            panel.add(report);

            //FAQs
            TabItem faqs = new TabItem(constants.tabFAQs());
            faqs.setIconStyle("icon-faq");
            faqs.addListener(Events.Select, new Listener<ComponentEvent>() {
                public void handleEvent(ComponentEvent componentEvent) {
                    openHelpdeskTab("faqs");
                }
            });
            panel.add(faqs);

            //Endusers
            TabItem endusers = new TabItem(constants.tabUsers());
            endusers.setIconStyle("icon-users");
            endusers.addListener(Events.Select, new Listener<ComponentEvent>() {
                public void handleEvent(ComponentEvent componentEvent) {
                    openHelpdeskTab("endusers");
                }
            });
            panel.add(endusers);

            //Preferences
            TabItem preferences = new TabItem(constants.tabPreferences());
            preferences.setIconStyle("icon-preferences");
            preferences.addListener(Events.Select, new Listener<ComponentEvent>() {
                public void handleEvent(ComponentEvent componentEvent) {
                    openHelpdeskTab("preferences");
                }
            });
            panel.add(preferences);
        }
        return panel;
    }

    /**
     * Builds helpdesk.html?tab=<tab> under the host page base URL and appends at most one customer
     * parameter. Unlike onModuleLoad, cid is forwarded as the raw string rather than the parsed
     * number.
     */
    private void openHelpdeskTab(String tab) {
        String url = GWT.getHostPageBaseURL() + "helpdesk.html?tab=" + tab;
        String cid = getUrlParameter("cid");
        String c = getUrlParameter("c");
        String d = getUrlParameter("d");
        String customer = getUrlParameter("customer");
        // The checks run in the order cid (only if not blank), customer, c, d. For example, with
        // ?c=x&d=y the faqs tab goes to helpdesk.html?tab=faqs&c=x and d is dropped. A cid of "  "
        // is skipped, so customer is tried next.
        if (cid != null && cid.trim().length() > 0) {
            url += "&cid=" + cid;
        } else if (customer != null) {
            url += "&customer=" + customer;
        } else if (c != null) {
            url += "&c=" + c;
        } else if (d != null) {
            url += "&d=" + d;
        }
        Window.Location.assign(url);
    }

    /**
     * Reads one query parameter of the current page, returning null when the parameter is absent.
     */
    private String getUrlParameter(String name) {
        return Window.Location.getParameter(name);
    }

    /**
     * Header bar for the north region: a logo on the left, then a nav bar of links separated by
     * "|" spans. When the header text color is set, link labels are wrapped in a colored span and
     * the later splitters take the same color.
     */
    class AppHeader extends LayoutContainer {

        public AppHeader(final HomeData data) {
            setStyleName("app-header");
            if (data.getHeaderBackgroundColor() != null) {
                setStyleAttribute("backgroundColor", data.getHeaderBackgroundColor());
            }
            // createLogo accepts null and then falls back to the bundled logo image.
            add(createLogo(data == null ? null : data.getLogo()));

            LayoutContainer navbar = new LayoutContainer();
            navbar.setStyleName("nav-bar");
            // The desktop link appears only for bound users who are not end users. It is followed
            // by its own splitter, which is not recolored.
            if (data.isBinding() && !data.isEnd()) {
                //iDesktop
                Anchor idesktop = new Anchor("iDesktop", true);
                idesktop.setStyleName("nav-lnk");
                if (data.getHeaderTextColor() != null) {
                    idesktop.setHTML("<span style=\"color:" + data.getHeaderTextColor() + "\">iDesktop</span>");
                }
                // Example: a customer id of 42 gives index.html?cid=42 under the base URL; an id
                // of 0 or below leaves the URL without a query.
                String url = GWT.getHostPageBaseURL() + "index.html";
                if (data.getCustomerId() > 0) {
                    url += "?cid=" + data.getCustomerId();
                }
                // Copied into a final local so the anonymous click handler can capture it.
                final String desktopUrl = url;
                idesktop.addClickHandler(new ClickHandler() {
                    public void onClick(ClickEvent event) {
                        Window.Location.assign(desktopUrl);
                    }
                });
                navbar.add(idesktop);
                //splitter
                Text splitter = new Text("|");
                splitter.setTagName("span");
                splitter.setStyleName("nav-splitter");
                navbar.add(splitter);
            }

            //Contact Us
            if (data.getHeaderTextColor() != null) {
                // The colored variant passes true so the text is parsed as HTML and the span
                // renders; the other variant sets the label as plain text.
                navbar.add(new Anchor("<span style=\"color:" + data.getHeaderTextColor() + "\">" + constants.contactUs() + "</span>", true, "mailto:support@vendor.example"));
            } else {
                navbar.add(new Anchor(constants.contactUs(), "mailto:support@vendor.example"));
            }

            //splitter
            Text splitter = new Text("|");
            splitter.setTagName("span");
            splitter.setStyleName("nav-splitter");
            if (data.getHeaderTextColor() != null) {
                splitter.setStyleAttribute("color", data.getHeaderTextColor());
            }
            navbar.add(splitter);
            //About
            String aboutText = constants.about();
            if (data.getHeaderTextColor() != null) {
                aboutText = "<span style=\"color:" + data.getHeaderTextColor() + "\">" + aboutText + "</span>";
            }
            Anchor about = new Anchor(aboutText, true);
            about.addClickHandler(new ClickHandler() {
                public void onClick(ClickEvent event) {
                    showAboutWindow(data);
                }
            });
            navbar.add(about);

            //splitter
            splitter = new Text("|");
            splitter.setTagName("span");
            splitter.setStyleName("nav-splitter");
            if (data.getHeaderTextColor() != null) {
                splitter.setStyleAttribute("color", data.getHeaderTextColor());
            }
            navbar.add(splitter);

            //Logout
            String user = SafeHtmlUtils.htmlEscape(String.valueOf(data.getUser()));
            if (data.isMsp()) {
                if (data.isRoot()) {
                    user += "&nbsp;-&nbsp;Root";
                } else {
                    user += "&nbsp;-&nbsp;" + SafeHtmlUtils.htmlEscape(String.valueOf(data.getCustomer()));
                }
            }
            String logoutText = constants.logout() + "[" + user + "]";
            if (data.getHeaderTextColor() != null) {
                logoutText = "<span style=\"color:" + data.getHeaderTextColor() + "\">" + logoutText + "</span>";
            }
            Anchor signout = new Anchor(logoutText, true);
            signout.addClickHandler(new ClickHandler() {
                public void onClick(ClickEvent event) {
                    // Only the reply "succeed" moves the browser to the helpdesk page; any other
                    // reply, or a failed call, leaves the current page as it is.
                    ServiceProvider.getInstance().getHomeService().logout(new AsyncCallback<String>() {
                        public void onFailure(Throwable e) {

                        }

                        public void onSuccess(String s) {
                            if ("succeed".equals(s)) {
                                Window.Location.assign(Window.Location.getHref().replace("vellelor.html", "helpdesk.html"));
                            }
                        }
                    });
                }
            });
            navbar.add(signout);
            add(navbar);
        }

        /**
         * Shows the dialog at once with an empty panel styled as loading, while the edition
         * request runs; the table is added only when the reply arrives. setLayoutOnChange makes
         * the panel lay itself out again when that late content is added to an already visible
         * window.
         */
        private void showAboutWindow(final HomeData data) {
            final LayoutContainer aboutPanel = new LayoutContainer();
            aboutPanel.setLayoutOnChange(true);
            aboutPanel.setStyleName("about-panel about-panel-loading");

            ServiceProvider.getInstance().getHomeService().getEditionInfo(new AsyncCallback<Map<String, String>>() {
                public void onFailure(Throwable caught) {
                    Window.alert("Failed to get edition.");
                }

                public void onSuccess(Map<String, String> info) {
                    // Removing the loading class marks that the reply has arrived.
                    aboutPanel.setStyleName("about-panel");
                    StringBuilder buff = new StringBuilder();
                    buff.append("<table cellspacing=4>");
                    buff.append("<tr>");
                    buff.append("<td valign=\"top\" >").append(constants.product()).append(":</td>");
                    buff.append("<td valign=\"top\" >iHelpDesk</td>");
                    buff.append("<td valign=\"top\"  rowspan=6 valign=top><img src='./img/hd/helpdesk.gif'></td>");
                    buff.append("</tr>");
                    buff.append("<tr>");
                    buff.append("<td valign=\"top\" >").append(constants.vendor()).append(":</td>");
                    buff.append("<td valign=\"top\" ><a href='http://www.vendor.example' target='_blank'>Example Vendor Co.</a></td>");
                    buff.append("</tr>");
                    buff.append("<tr>");
                    buff.append("<td valign=\"top\" >").append(constants.version()).append(":</td>");
                    // Values are looked up by key, and a missing key is appended as the text
                    // "null", since StringBuilder prints a null String that way.
                    buff.append("<td valign=\"top\" >").append(info.get("helpdesk.version")).append("</td>");
                    buff.append("</tr>");
                    buff.append("<tr>");
                    buff.append("<td valign=\"top\" >").append(constants.build()).append(":</td>");
                    buff.append("<td valign=\"top\" >").append(info.get("helpdesk.build")).append("</td>");
                    buff.append("</tr>");

                    // Boolean.valueOf yields true only for "true", ignoring case, so a missing or
                    // other value counts as unlicensed.
                    boolean licensed = Boolean.valueOf(info.get("licensed"));
                    // The rows after build depend on two flags. A licensed MSP shows the edition
                    // and staff limit, an MSP trial shows the edition and expiry date, and a
                    // non-MSP shows the licensed or free edition and then the staff limit in both
                    // cases.
                    if (data.isMsp()) {
                        if (licensed) {
                            buff.append("<tr>");
                            buff.append("<td valign=\"top\" >").append(constants.edition()).append(":</td>");
                            buff.append("<td valign=\"top\" >").append(constants.licensedMspEdition()).append("</td>");
                            buff.append("</tr>");

                            buff.append("<tr>");
                            buff.append("<td valign=\"top\" >").append(constants.maxNumberOfStaff()).append(":</td>");
                            buff.append("<td valign=\"top\" >").append(info.get("users")).append("</td>");
                            buff.append("</tr>");
                        } else {
                            buff.append("<tr>");
                            buff.append("<td valign=\"top\" >").append(constants.edition()).append(":</td>");
                            buff.append("<td valign=\"top\" >").append(constants.mspTrialEdition()).append("</td>");
                            buff.append("</tr>");

                            buff.append("<tr>");
                            buff.append("<td valign=\"top\" >").append(constants.expire()).append(":</td>");
                            buff.append("<td valign=\"top\" >").append(info.get("expire")).append("</td>");
                            buff.append("</tr>");
                        }
                    } else {
                        if (licensed) {
                            buff.append("<tr>");
                            buff.append("<td valign=\"top\" >").append(constants.edition()).append(":</td>");
                            buff.append("<td valign=\"top\" >").append(constants.licensedStandardEdition()).append("</td>");
                            buff.append("</tr>");
                        } else {
                            buff.append("<tr>");
                            buff.append("<td valign=\"top\" >").append(constants.edition()).append(":</td>");
                            buff.append("<td valign=\"top\" >").append(constants.freeEdition()).append("</td>");
                            buff.append("</tr>");
                        }

                        buff.append("<tr>");
                        buff.append("<td valign=\"top\" >").append(constants.maxNumberOfStaff()).append(":</td>");
                        buff.append("<td valign=\"top\" >").append(info.get("users")).append("</td>");
                        buff.append("</tr>");
                    }

                    buff.append("</table>");
                    aboutPanel.add(new Html(buff.toString()));
                }
            });

            // Fully qualified because the name Window already refers to the GWT browser window
            // class imported above.
            final com.extjs.gxt.ui.client.widget.Window window = new com.extjs.gxt.ui.client.widget.Window();
            window.setModal(true);
            window.setHeadingText(constants.aboutHelpdesk());
            window.setLayout(new FitLayout());
            window.setSize(450, 350);
            window.add(aboutPanel);
            window.setButtonAlign(Style.HorizontalAlignment.CENTER);
            // The OK button only hides the window, so each click on About builds a new dialog and
            // sends a new edition request.
            window.addButton(new Button(constants.ok(), new SelectionListener<ButtonEvent>() {
                public void componentSelected(ButtonEvent event) {
                    window.setVisible(false);
                }
            }));
            window.setResizable(false);
            window.show();
        }

        /**
         * Returns an img tag 160 by 36 pixels. A null logo uses the bundled image; otherwise the
         * given path is prefixed with "data". A "?t=" query holding the current time in
         * milliseconds makes each URL unique, so the browser fetches the image again instead of
         * using a cached copy.
         */
        private Html createLogo(String logo) {
            String href = "img/clear.gif";
            String logoImg;
            if (logo == null) {
                logoImg = "img/hd/logo.png";
            } else {
                logoImg = "data" + logo;
            }
            StringBuilder buff = new StringBuilder();
            buff.append(" &nbsp;&nbsp;<img src=\"");
            // On IE6 the src is a clear placeholder, and the real logo is drawn through the
            // AlphaImageLoader filter added below, which IE6 needs to show PNG transparency.
            if (GXT.isIE6) {
                buff.append(href);
            } else {
                buff.append(logoImg).append("?t=").append(System.currentTimeMillis());
            }
            buff.append("\" width='160' height='").append(36).append("'");
            if (GXT.isIE6) {
                buff.append("style=\"filter: progid:DXImageTransform.Microsoft.AlphaImageLoader(src='")
                        .append(logoImg).append("?t=").append(System.currentTimeMillis()).append("', sizingMethod='scale'); \"");
            }
            buff.append(">");
            return new Html(buff.toString());
        }
    }
}
