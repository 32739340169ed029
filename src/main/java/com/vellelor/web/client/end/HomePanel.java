package com.vellelor.web.client.end;

import com.vellelor.web.client.AbstractHomePanel;

/**
 * Home of an end user: his own tickets per status, the welcome page, the news shown to end users, and the name and
 * address of the help desk.
 */
public class HomePanel extends AbstractHomePanel {

    public HomePanel(boolean welcome, boolean hostEdition) {
        super(welcome, new String[] {"open", "onHold", "resolved", "closed"}, new String[] {"name", "site"});
    }
}
