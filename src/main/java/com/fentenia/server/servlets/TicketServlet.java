/*
 * Returns the HTML of a ticket summary description or a ticket comment for the requesting user's
 * customer, picked by the "type" parameter. Unless "img=show" is given, image sources and CSS
 * url() references are removed. When that strips anything, a link to the same request with
 * "img=show" added is placed at the top.
 */
package com.fentenia.server.servlets;

import com.common.server.ServerBundle;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.server.TicketFile;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

public class TicketServlet extends ServletBase{
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
		User user = getUser(req);
		if(user == null)
			return;
		
		String strType = req.getParameter("type");
		String strID = req.getParameter("id");
		boolean showImage = "show".equals(req.getParameter("img"));
		long id = -1;
		try{
			// An id that is missing or not numeric is logged and left at -1, which is then passed
			// to the ticket lookup.
			id = Long.parseLong(strID);
		}catch(NumberFormatException e){
			_logger.error("", e);
		}
		resp.setContentType("text/html");
		resp.setCharacterEncoding("utf-8");
		
		if("ticket".equals(strType)){
			String desc = TicketFile.getDescription(DaoManager.getInstance().getTicketDao(user.getCustomerID()).getTicketSummary(id));
			if(desc != null){
				PrintWriter writer = resp.getWriter();
					if(!showImage){ // remove images
						int oLength = desc.length();
						// For example, "<img src="a.png">" becomes "<img >". A shrinking length is
						// the only sign used to tell that something was stripped.
						desc = desc.replaceAll("\\s+src=\"?[^>,\\s]+\"?\\s*", " ")
								.replaceAll("url\\(\"?[^>,\\s]+\"?\\)\\s*", " ");
						int nLength = desc.length();
						if(nLength < oLength){ // has been stripped
							// The link repeats the current URI and query with "&img=show" and is
							// HTML-escaped for the href attribute. The label comes from the
							// "Show_Images" message.
							desc = "<a href=\""+StringEscapeUtils.escapeHtml(req.getRequestURI()+"?"+req.getQueryString()+"&img=show")+"\">"+ServerBundle.getMessage("Show_Images")+"</a>" +
							"<br>" + desc;
						}
					}
				writer.print(desc);
			}

		}else if("comment".equals(strType)){
			String desc = DaoManager.getInstance().getTicketDao(user.getCustomerID()).getTicketComment(id).getContent();
			if(desc != null){
				PrintWriter writer = resp.getWriter();
					if(!showImage){
					int oLength = desc.length();
					// Uses the same stripping as the ticket branch, applied to the comment
					// content.
					desc = desc.replaceAll("\\s+src=\"?[^>,\\s]+\"?\\s*", " ")
						       .replaceAll("url\\(\"?[^>,\\s]+\"?\\)\\s*", " ");
					int nLength = desc.length();
					if(nLength < oLength){ // has been stripped
						desc = "<a href=\""+StringEscapeUtils.escapeHtml(req.getRequestURI()+"?"+req.getQueryString()+"&img=show")+"\">"+ServerBundle.getMessage("Show_Images")+"</a>" +
						"<br>" + desc;
							}
					}
				
				writer.print(desc);
			}			
		}
	}
}
