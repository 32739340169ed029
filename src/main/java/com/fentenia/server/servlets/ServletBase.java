package com.fentenia.server.servlets;

import com.fentenia.data.User;
import com.fentenia.server.DaoManager;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Base of the help desk's servlets: the user and customer of the session that LoginServlet and SsoServlet open.
 */
public class ServletBase extends HttpServlet {
    protected static Log _logger = LogFactory.getLog(ServletBase.class);

    /** The logged-in user, or null when the request has no logged-in session. */
    public User getUser(HttpServletRequest req) throws UnsupportedEncodingException {
        HttpSession session = req.getSession(false);
        if (session == null || session.getAttribute("USER_NAME") == null)
            return null;
        return DaoManager.getInstance().getUserDao(getCustomerID(req)).getUser((String) session.getAttribute("USER_NAME"));
    }

    public long getCustomerID(HttpServletRequest req) {
        HttpSession session = req.getSession(false);
        Object id = session == null ? null : session.getAttribute("CUSTOMER_ID");
        return id == null ? 0 : (Long) id;
    }
}
