/*
 * Servlet filter that passes a request on only when an existing session holds both the CUSTOMER_ID
 * and USER_NAME attributes. Otherwise it stores the Referer header in the session as continueURL
 * and redirects to the login page under the context path.
 */
package com.fentenia.enduser.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LoginFilter implements Filter {

	public void destroy() {
		
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest)req;

		boolean failed = false;
		
		// Is user logged in?
		HttpSession session = request.getSession(false);
		if (session == null) {
			failed = true;
		} else {
			Long customerID = (Long)session.getAttribute("CUSTOMER_ID");
			if (customerID == null)
				failed = true;
			String name = (String)session.getAttribute("USER_NAME");
			if (name == null)
				failed = true;
		}
		
		if (failed){
			HttpServletResponse response = (HttpServletResponse)resp;

			if (session == null)
				session = request.getSession(true);
			
			session.setAttribute("continueURL", request.getHeader("referer"));
			response.sendRedirect(request.getContextPath() + "/eduser/login.do");		
			// Returning here keeps the chain from running after the redirect.
			return;
		}		
		
		chain.doFilter(req, resp);
	}

	public void init(FilterConfig config) throws ServletException {
				
	}


}
