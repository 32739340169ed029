/*
 * Handles a single sign-on login for a customer identified by the "c" parameter. It checks a SHA-1
 * hash of a shared secret, the username and the email, then finds or creates the user and puts
 * them into a fresh session. Errors are collected in a buffer and written as error elements at a
 * few checkpoints, which stops the flow. A successful request ends with a redirect to a checked
 * local "continue" URL or to a default page for the customer.
 */
package com.fentenia.server.servlets;

import com.common.server.CommonServlet;
import com.common.server.Dao;
import com.fentenia.data.Customer;
import com.fentenia.data.SsoSetting;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public class SsoServlet extends ServletBase {

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// GET requests go through the same SSO flow as POST.
		doPost(req, resp);
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		try {
			resp.setContentType("text/html");
			// Holds the error elements for the response. It is checked at each checkpoint, where
			// any content writes the errors and returns. Several errors can pile up before a
			// checkpoint, and the last setStatus call decides the code.
			StringBuilder sb = new StringBuilder();

			// Step 1: ------------------------------------------------------------------------
			// ------- Basics: Validate if all required parameters were specified --------------
			// -----------------------------------------------------------------------------------------
			String customerUrl = req.getParameter("c");
			// Carries a Base64-encoded query-style string such as "username=ann&email=a@x".
			String paramsBase64 = req.getParameter("parameters");
			String hash = req.getParameter("hash");

			if (hash == null || hash.trim().length() == 0) {
				_logger.error("SSO error: missing hash value.");
				sb.append("<error>Missing hash value.</error>");
				resp.setStatus(400);
			}

			if (paramsBase64 == null || paramsBase64.trim().length() == 0) {
				_logger.error("SSO error: missing parameters.");
				sb.append("<error>Missing required parameters.</error>");
				resp.setStatus(400);
			}

			if (customerUrl == null || customerUrl.trim().length() == 0) {
				_logger.error("SSO error: no customer info.");
				sb.append("<error>Missing customer info.</error>");
				resp.setStatus(400);
			}

			// validate if customer exists
			Customer customer = DaoManager.getInstance().getCustomerDao().getCustomerByURL(customerUrl);
			if (customer == null) {
				_logger.error("SSO error: customer does not exist.");
				sb.append("<error>Customer does not exist.</error>");
				resp.setStatus(400);
			}

			// First checkpoint: all missing-parameter and unknown-customer errors are written
			// together, before the parameters are decoded or the customer id is used.
			if (sb.length() > 0) {
				resp.getWriter().write(sb.toString());
				return;
			}

			// Step 2: ------------------------------------------------------------------------
			// ------- Decode Base64 parameters -----------------------------------------------------
			// -----------------------------------------------------------------------------------------
			String paramsString = new String(Base64.decodeBase64(paramsBase64.getBytes()));
			// new String never returns null, so only an empty or blank decoded string sets this
			// error, and it is written at a later checkpoint.
			if (paramsString == null || paramsString.trim().length() == 0) {
				_logger.error("SSO error: no query params.");
				sb.append("<error>Missing query parameters.</error>");
				resp.setStatus(400);
			}

			// convert encoded string as a name=value pair map object.
			String[] values = paramsString.split("&");
			// For example, "username=ann&email=a@x&x=1=2" gives {username=ann, email=a@x}. The
			// "x=1=2" part splits into three pieces and is dropped.
			Map<String, String> paramsMap = new HashMap<String, String>();
			for (String val : values) {
				String[] validval = val.split("=");
				// Only pairs with exactly one '=' and non-empty sides are kept. Values are used as
				// decoded, without URL decoding, and a repeated key keeps its last value.
				if (validval.length == 2) {
					paramsMap.put(validval[0], validval[1]);
				}
			}

			// "username" is required. If not found, we return error to break
			// the user login flow.
			String username = paramsMap.get("username");
			// This error is only flushed at the checkpoint after the hash check, so the SSO
			// setting lookup still runs first.
			if (username == null || username.trim().length() == 0) {
				_logger.error("SSO error: no username");
				sb.append("<error>Missing required value.</error>");
				resp.setStatus(400);
			}

			String emails = paramsMap.get("email");
			// A missing email counts as empty, so the hashed string still has three parts, for
			// example "S@@ann@@".
			if (emails == null)
				emails = "";

			// Step 3: ------------------------------------------------------------------------
			// ------- Verify hash to make sure the login request is correct -------------------
			// -----------------------------------------------------------------------------------------
			SsoSetting sso = DaoManager.getInstance().getPrefDao(customer.getId()).getPrefCustomer()
					.getSsoSetting();
			// Errors are written at once here, along with any gathered so far, because every later
			// step reads sso.
			if (sso == null) {
				_logger.error("SSO error: setting not found.");
				sb.append("<error>No SSO data found.</error>");
				resp.setStatus(400);
				resp.getWriter().write(sb.toString());
				return;
			}

			String sharedSecret = sso.getSharedSecret();
			if (sharedSecret == null || sharedSecret.trim().length() == 0) {
				_logger.error("SSO error: shared secret error.");
				sb.append("<error>Missing required secret.</error>");
				resp.setStatus(400);
			}

			// format is digest(secret@@username@@email))
			String compare = sharedSecret + "@@" + username + "@@" + emails;
			// DigestUtils.shaHex yields 40 lowercase hex characters. The supplied hash must match
			// them byte for byte, so uppercase hex fails. MessageDigest.isEqual compares without
			// stopping at the first differing byte.
			if (!MessageDigest.isEqual(hash.getBytes("UTF-8"), DigestUtils.shaHex(compare).getBytes("UTF-8"))) {
				_logger.error("SSO error: hash not match.");
				sb.append("<error>Failed to verify request.</error>");
				resp.setStatus(401);
			}

			// Second checkpoint: no user is looked up or created unless the parameters, secret and
			// hash all passed.
			if (sb.length() > 0) {
				resp.getWriter().write(sb.toString());
				return;
			}

			// --------------------------------------------------------------------------------------------------------------
			// Step 4:
			// ------------------------------------------------------------------------
			// ------- Check user login ---------------------------------------------------
			// -----------------------------------------------------------------------------------------
			User user = DaoManager.getInstance().getUserDao(customer.getId()).getUser(username);
			// An unknown username is provisioned on the fly as a validated user of this customer.
			if (user == null) {
				// create one
				User newUser = new User();
				newUser.setRole(3);
				newUser.setCustomerID(customer.getId());
				// not requiring confirmation email
				newUser.setValidated(true);

				newUser.setName(username);
				newUser.setEmails(emails);

				// These stay null when the decoded parameters lack displayName or phone.
				newUser.setDisplayName(paramsMap.get("displayName"));
				newUser.setPhone(paramsMap.get("phone"));

				user = DaoManager.getInstance().getUserDao(customer.getId()).addUser(newUser, null);
				// A failed insert adds an error without changing the status, so the response keeps
				// its earlier status.
				if (user == null) {
					_logger.error("SSO error: failed to create user.");
					sb.append("<error>Failed to create user.</error>"); // cannot
																		// create
																		// user
				}
			}

			if (sb.length() > 0) {
				resp.getWriter().write(sb.toString());
				return;
			}

			// Step 5:
			// ------------------------------------------------------------------------
			// ------- Verify the remote IP is permitted (if a restriction is set) ---------------
			// -----------------------------------------------------------------------------------------
			if (sso.getIpRange() != null) {
				// The IP check comes after the user lookup, so a user can be created even when
				// this request is then refused for its address.
				String ip = req.getRemoteAddr();

				if (!sso.permitted(ip)) {
					_logger.info("SSO error: remote IP not allowed. Remote IP:" + ip);
					sb.append("<error>IP not allowed.</error>");
					resp.setStatus(400);
				}
			}

			if (sb.length() > 0) {
				resp.getWriter().write(sb.toString());
				return;
			}

			// Step 6:
			// ------------------------------------------------------------------------
			// ------- Verify optional redirect URL target and login user -----------------------
			// -----------------------------------------------------------------------------------------

			// We must set the current session to be the user: a new one, so that no session id from before the login
			// becomes the user's.
			HttpSession session = req.getSession(false);
			if (session != null)
				session.invalidate();
			session = CommonServlet.createSession(req);

			// Setting up so that user will be automatically logged in.
			session.setAttribute("CUSTOMER_ID", user.getCustomerID());
			// The login address and the optional Referer are stored along with the identity for
			// later use of this session.
			session.setAttribute("USER_CUSTOMER_ID", user.getCustomerID());
			session.setAttribute("USER_NAME", user.getName());
			session.setAttribute("IP_ADDRESS", req.getRemoteAddr());
			if (req.getHeader("Referer") != null) {
				session.setAttribute("referer", req.getHeader("Referer"));
			}

			String continueUrl = req.getParameter("continue");
			// The value is URL-decoded once more before the locality check, so the check sees the
			// same string the redirect uses.
			if (continueUrl != null)
				continueUrl = URLDecoder.decode(continueUrl, "UTF-8");
			// Targets on other hosts, or with schemes other than http and https, are dropped
			// quietly in favor of the default page.
			if (continueUrl != null && !isLocalTarget(continueUrl, req))
				continueUrl = null;

			if (continueUrl == null) {
				// Reconstruct the redirect URL
				String defaultServer = Dao.getProperty("site.server");
				String defaultPort = Dao.getProperty("site.port");

				// For example, with both properties set and a customer id of 5 with URL tail
				// "acme", the target becomes "vellelor.html?c=acme".
				continueUrl = (defaultServer != null && defaultPort != null) ? "vellelor.html" : "helpdesk.html";

				if (customer.getId() > 0)
					continueUrl += "?c=" + customer.getUrlTail();
			}

			resp.sendRedirect(continueUrl);

		} catch (Exception e) {
			// Any failure is only logged. No error body is written, so the client gets whatever
			// the response already holds.
			_logger.error("", e);
		}
	}

	private static boolean isLocalTarget(String url, HttpServletRequest req) {
		try {
			URI uri = new URI(url);
			if (uri.getScheme() == null)
				return uri.getRawAuthority() == null && !url.startsWith("//");
			String scheme = uri.getScheme().toLowerCase();
			return ("http".equals(scheme) || "https".equals(scheme)) && uri.getHost() != null
					&& uri.getHost().equalsIgnoreCase(req.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}

}
