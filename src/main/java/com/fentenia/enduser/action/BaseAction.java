package com.fentenia.enduser.action;

import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionSupport;

import java.util.HashMap;
import java.util.Map;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Base of the end-user portal's actions (/eduser/*.do): the user of the session that LoginServlet opens
 * (CUSTOMER_ID, USER_NAME), the requested act, and the tabs of the pages (tab name to " active").
 */
public class BaseAction extends ActionSupport {
    protected static Log _logger = LogFactory.getLog(BaseAction.class);

    protected Map<String, String> tabs = new HashMap<String, String>();
    protected String act;
    protected User user;

    public BaseAction() {
        // loaded before the request's parameters are set, so that "user.*" ones go to the session's user
        getUser();
    }

    public void setAct(String act) {
        this.act = act;
    }

    public Map<String, String> getTabs() {
        return tabs;
    }

    /** The logged-in user, or null. */
    public User getUser() {
        if (user == null && getUserName() != null) {
            user = DaoManager.getInstance().getUserDao(getCustomerId()).getUser(getUserName());
        }
        return user;
    }

    public String getUserName() {
        return (String) session("USER_NAME");
    }

    /** The customer the session logged in to (0 when none). */
    public long getCustomerId() {
        Object id = session("CUSTOMER_ID");
        return id == null ? 0 : (Long) id;
    }

    private static Object session(String key) {
        ActionContext context = ActionContext.getContext();
        return context == null || context.getSession() == null ? null : context.getSession().get(key);
    }
}
