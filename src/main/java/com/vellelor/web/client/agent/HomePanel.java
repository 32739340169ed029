package com.vellelor.web.client.agent;

import com.vellelor.web.client.AbstractHomePanel;

/**
 * Home of root, admins and agents: the customer's tickets per status, overdue, due and created today, assigned to
 * the user and unassigned; the welcome page and news; the customer's facts and account owner (and its edition,
 * service end and staff limit in the hosted edition).
 */
public class HomePanel extends AbstractHomePanel {

    public HomePanel(boolean welcome, boolean hostEdition) {
        super(welcome, new String[] {"open", "onHold", "resolved", "closed", "overdue", "dueToday", "createdToday", "assignedToMe",
                "unassigned"}, hostEdition ? new String[] {"name", "site", "created", "domains", "storage", "company", "email", "edition",
                "expire", "maxNumberOfStaff"} : new String[] {"name", "site", "created", "domains", "storage", "company", "email"});
    }
}
