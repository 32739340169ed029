package com.vellelor.web.client.mgr;

import com.vellelor.web.client.AbstractHomePanel;

/**
 * Home of the MSP root: the customers per edition and the tickets and users of all customers, the root's welcome
 * page and news, and the root customer's facts (its edition and service end in the hosted edition).
 */
public class HomePanel extends AbstractHomePanel {

    public HomePanel(boolean welcome, boolean hostEdition) {
        super(welcome, new String[] {"customers", "freeCustomers", "professionalCustomers", "enterpriseCustomers", "trialCustomers",
                "tickets", "users"}, hostEdition ? new String[] {"name", "site", "created", "storage", "edition", "expire", "maxNumberOfStaff"}
                : new String[] {"name", "site", "created", "storage"});
    }
}
