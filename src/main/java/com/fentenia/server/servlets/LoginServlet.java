/*
 * Handles a login form post and redirects the browser. doPost finds the customer from the request,
 * loads the user by name from that customer's user DAO, and checks the password. On success it
 * replaces any session with a new one holding customer, user name and IP, records last-login
 * times, and picks a redirect from hosted-edition config, site properties, the end-user client
 * preference and any continue URL saved in the old session. On failure it returns a page that
 * steps the browser back in history.
 */
package com.fentenia.server.servlets;

import com.common.client.data.Customer;
import com.common.client.data.HostedEdition;
import com.common.server.CommonServlet;
import com.common.server.Dao;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.User;
import com.fentenia.server.CustomerDao;
import com.fentenia.server.DaoManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

public class LoginServlet extends ServletBase {

    /**
     * Names the session attribute holding the URL to return to after login; it is read from the
     * old session before that session is invalidated.
     */
    public static final String CONTINUE_URL_PARAM = "continueURL";

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse res) {
        String userName = req.getParameter("user_name");
        String pwd = req.getParameter("user_password");
        Customer customer = null;
        String urlTail = null;
        // Stays 0 when no customer is found in the request, and the user lookup then runs under
        // customer ID 0.
        long customerID = 0;
        // check if customerID supplied
        customer = CustomerDao.getCustomer(req);

        if (customer != null) {
            customerID = customer.getId();
            urlTail = customer.getUrlTail();
        }

        String error = null;

        _logger.info("User sent login: " + userName + "; customerID:" + customerID);

        User u = null;
        String continueURL = null;
        String endUserWebClient = "gwt";
        try {
            // load user record
            u = DaoManager.getInstance().getUserDao(customerID).getUser(userName);

            // set error
            if (u == null) {
                error = "user_not_exists";
                _logger.info("User does not exist: " + userName + "; IP:" + req.getRemoteAddr());
            }
            // The error codes reach only the log and the success-or-failure choice below; the
            // failure reply does not carry them.
            if (u != null && !passwordMatches(pwd, u.getPassword())) {
                error = "password_error";
                _logger.info("Wrong password tried for user: " + userName + "; IP:" + req.getRemoteAddr());
            }
            if (u != null && error == null) {
                // save user variables into a new session: no session id from before the login becomes the user's
                HttpSession sess = req.getSession(false);
                if (sess != null) {
                    // Read before invalidate, since the attributes are gone afterwards.
                    continueURL = (String) sess.getAttribute(CONTINUE_URL_PARAM);
                    sess.invalidate();
                }
                sess = CommonServlet.createSession(req);
                // getMaxInactiveInterval is in seconds, so 1800 becomes 1800000 ms.
                u.setSessionTimeout(1000 * sess.getMaxInactiveInterval());          // ms
                sess.setAttribute("CUSTOMER_ID", u.getCustomerID());
                sess.setAttribute("USER_CUSTOMER_ID", u.getCustomerID());
                sess.setAttribute("USER_NAME", u.getName());
                sess.setAttribute("IP_ADDRESS", req.getRemoteAddr());
                if (req.getHeader("Referer") != null) {
                    sess.setAttribute("referer", req.getHeader("Referer"));
                }
                PrefGlobal pg = DaoManager.getInstance().getPrefDao(u.getCustomerID()).getPrefCustomer();

                if (pg != null && pg.getPrefGeneral() != null && pg.getPrefGeneral().getEndUserWebClient() != null) {
                    endUserWebClient = pg.getPrefGeneral().getEndUserWebClient();
                }
            }
        } catch (Exception e) {
            error = "login_error";
            _logger.error("LoginServlet login error.", e);
        }

        try {
            String siteServer = Dao.getProperty("site.server");
            String sitePort = Dao.getProperty("site.port");
            if (error == null) {
                boolean hostedEdition = CommonServlet.getConfig().isHostedEdition();
                String addr = req.getRemoteAddr();
                _logger.info("Helpdesk logged in. ; IP_ADDR:" + addr + "; Time: " + new Date() + "; User-Agent:" + req.getHeader("User-Agent"));

                // The home page is chosen only when both site properties are set; "struts"
                // additionally needs that preference and an end user. For example, without hosted
                // edition, with both properties set and a non-struts user, the URL is
                // "vellelor.html", then "?c=" plus the URL tail, then "&locale=" because a "?" is
                // already present.
                boolean redirectHomeUrl = siteServer != null && sitePort != null;
                boolean struts = "struts".equals(endUserWebClient) && u.isEndUser();
                String redirectUrl = (hostedEdition ? CommonServlet.getConfig().getHostedUrl() : "")
                        + (redirectHomeUrl ? (struts ? "eduser/home.do" : "vellelor.html") : "helpdesk.html");

                if (!StringUtils.isEmpty(urlTail)) {
                    redirectUrl += "?c=" + urlTail;
                }
                if (u.getLanguage() != null) {
                    redirectUrl += ((redirectUrl.indexOf("?") > 0) ? ("&locale=" + u.getLanguage()) : ("?locale=" + u.getLanguage()));
                }

                // maintain user's last login datetime
                com.common.server.CustomerDao.getInstance().updateLastLogin(customerID);
                DaoManager.getInstance().getUserDao(customerID).updateLastLogin(u.getId());

                if (hostedEdition) {
                    // For a hosted edition without SSL support and with a URL tail, an absolute
                    // http URL to helpdesk.html is built from the request's server name, adding
                    // ":" and the port unless it is 80. In this branch a saved continue URL wins
                    // for every user; elsewhere only struts end users are sent to it.
                    if (!HostedEdition.getEdition(DaoManager.getInstance().getCustomerDao().getCustomer(customerID).getEdition()).supportSSL() && urlTail != null) {
                        String suffix = "";
                        if (!"80".equals(sitePort)) {
                            suffix = ":" + sitePort;
                        }
                        redirectUrl = "http://" + req.getServerName() + suffix + req.getContextPath() + "/helpdesk.html";
                        if (!StringUtils.isEmpty(urlTail)) {
                            redirectUrl += "?c=" + urlTail;
                        }
                        if (u.getLanguage() != null) {
                            redirectUrl += ((redirectUrl.indexOf("?") > 0) ? ("&locale=" + u.getLanguage()) : ("?locale=" + u.getLanguage()));
                        }
                        if (continueURL != null) {
                            res.sendRedirect(continueURL);
                        } else {
                            res.sendRedirect(redirectUrl);
                        }
                    } else {
                        if (continueURL != null && struts) {
                            res.sendRedirect(continueURL);
                        } else {
                            res.sendRedirect(redirectUrl);
                        }
                    }
                } else {
                    if (continueURL != null && struts) {
                        res.sendRedirect(continueURL);
                    } else {
                        res.sendRedirect(redirectUrl);
                    }
                }
            } else {
                res.setContentType("text/html");
                // The script only navigates back one page; no error text is shown.
                res.getWriter().write("<html><head><script style='text/javascript'>history.go(-1)</script></head><body></body></html>");
            }

        } catch (Exception e) {
            // A failed redirect or write is only logged, and the client gets whatever was already
            // sent.
            _logger.error("LoginServlet login error 2.", e);
        }
    }

    /**
     * Returns false when either value is null. Otherwise it compares the UTF-8 bytes of the
     * submitted text with the stored value as it is; MessageDigest.isEqual takes no longer or
     * shorter depending on where the first differing byte lies, and values of different length
     * never match.
     */
    private static boolean passwordMatches(String given, String stored) {
        if (given == null || stored == null) {
            return false;
        }
        return MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8), stored.getBytes(StandardCharsets.UTF_8));
    }
}
