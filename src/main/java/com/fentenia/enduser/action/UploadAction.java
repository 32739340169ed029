/*
 * Handles attachment uploads and removals for one web action, keeping each stored temporary
 * attachment in a per-session list under ATTACHMENTS_KEY. execute picks the path: act=remove
 * deletes by key, a missing bound file means the raw request body is the upload, and otherwise the
 * file bound through setAttach is copied. Both upload paths get a fresh ID from Dao.nextID, add
 * the attachment to the session list and print that ID as the key. The remove path later matches
 * that same key against the list and deletes the stored file.
 */
package com.fentenia.enduser.action;

import com.common.server.Dao;
import com.fentenia.data.Attach;
import com.fentenia.data.TempAttach;
import com.fentenia.server.ServerConfig;
import com.fentenia.server.TicketFile;
import com.opensymphony.xwork2.ActionContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.struts2.ServletActionContext;

public class UploadAction extends BaseAction {
	/**
	 * The session key for the attachment list; the form and remove paths spell the same literal
	 * "attachments" instead of using this constant.
	 */
	public static final String ATTACHMENTS_KEY = "attachments"; 	
	/**
	 * Set through setAttach; when it is null, execute treats the request body itself as the
	 * upload.
	 */
	private File attach;
	private String attachFileName;
	private String attachContentType;
	
	public String execute(){		
		HttpServletRequest request = ServletActionContext.getRequest();
		HttpServletResponse response = ServletActionContext.getResponse();
		
		String act = request.getParameter("act");
		// The remove check comes first, so a remove request is handled even when a file is also
		// bound.
		if("remove".equals(act))
			return executeRemoveAttach(request, response);
		
		if(attach == null)
			return executeAjaxUpload(request, response);
		return executeFormUpload(request, response);
	}
	
	public void setAttach(File attach) {
		this.attach = attach;
	}

	public void setAttachFileName(String attachFileName) {
		this.attachFileName = attachFileName;
	}

	public void setAttachContentType(String attachContentType) {
		this.attachContentType = attachContentType;
	}

	/**
	 * Reads the whole request body as the file content; the display name comes from the
	 * X-File-Name header and is null if that header is absent.
	 */
	private String executeAjaxUpload(HttpServletRequest request, HttpServletResponse response){

		PrintWriter pw = null;
		InputStream is = null;
		FileOutputStream fos = null;
		String name = request.getHeader("X-File-Name");
		try {
			pw = response.getWriter();
		} catch (IOException e1) {
			_logger.error("", e1);
		}
		
		try{
			is = request.getInputStream();
			
			Attach attach = new TempAttach();
			// This ID is the key returned to the client and later sent back as the "key" parameter
			// to remove the attachment.
			attach.setID(Dao.nextID());
			attach.setDisplayName(name);
			
			// The object returned by createTempFile replaces the local reference, so that result
			// is what gets stored and whose ID is printed.
			attach = TicketFile.createTempFile((TempAttach)attach, is, null);
			/* Store in session */			 
			@SuppressWarnings("unchecked")
			List<Attach> attachments = (ArrayList<Attach>)ActionContext.getContext().getSession().get(ATTACHMENTS_KEY);
			// The list is put into the session once, and later uploads in the same session add to
			// that same list object.
			if(attachments == null){  // Create only once
				attachments = new ArrayList<Attach>();
				ActionContext.getContext().getSession().put(ATTACHMENTS_KEY, attachments);
			}
			attachments.add(attach);					
			response.setStatus(HttpServletResponse.SC_OK);

			assert(pw != null);
			// For ID 42 this writes {success: true, key: 42}; the property names are unquoted, so
			// the text is not strict JSON.
			pw.print("{success: true, key: " + attach.getID() + "}"); // return key
		} catch (FileNotFoundException fnfe){			
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

			assert(pw != null);
			pw.print("{success: false}");

			fnfe.printStackTrace();
		} catch (IOException ioe) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

			assert(pw != null);
			pw.print("{success: false}");

			_logger.error("", ioe);
		} finally {
		    // Close errors are only logged; the response text has already been written by this
		    // point.
		    try {
		    	if (fos != null)
		    		fos.close();

		    	if (is != null)
		    		is.close();
		    } catch (IOException e){
				_logger.error("", e);
		    }
		}
		pw.flush();
		pw.close();
		return SUCCESS;
	}
	
	/**
	 * Copies the file bound through setAttach and uses attachFileName as the display name; the
	 * session handling and response text match the ajax path.
	 */
	private String executeFormUpload(HttpServletRequest request, HttpServletResponse response){
		PrintWriter pw = null;
		try {
			pw = response.getWriter();
		} catch (IOException e1) {
			_logger.error("", e1);
		}
		
		try{
		
			Attach attach = new TempAttach();
			attach.setID(Dao.nextID());
			attach.setDisplayName(attachFileName);
			
			FileInputStream in = new FileInputStream(this.attach);
			try {
				attach = TicketFile.createTempFile((TempAttach)attach, in, null);
			} finally {
				// The input file is closed even if createTempFile throws, before the session list
				// is touched.
				in.close();
			}
			/* Store in session */			 
			@SuppressWarnings("unchecked")
			List<Attach> attachments = (ArrayList<Attach>)ActionContext.getContext().getSession().get("attachments");
			if(attachments == null){  // Create only once
				attachments = new ArrayList<Attach>();
				ActionContext.getContext().getSession().put("attachments", attachments);
			}
			attachments.add(attach);			
			response.setStatus(HttpServletResponse.SC_OK);

			assert(pw != null);
			pw.print("{success: true, key: " + attach.getID() + "}"); // return key
		} catch (IOException ioe) {
			assert(pw != null);
			pw.print("{success: false}");

			ioe.printStackTrace();
		} 
		pw.flush();
		pw.close();
		return SUCCESS;
	}	

	/**
	 * Holds "succeed" or "failed" after executeRemoveAttach runs, and is read through
	 * getRemoveResult.
	 */
	private String removeResult;
	
	public String getRemoveResult(){
		return removeResult;
	}
		
	/**
	 * Remove a specific attachment.
	 */
	private String executeRemoveAttach(HttpServletRequest request, HttpServletResponse response){		
		try {
			String keyParam = request.getParameter("key");
			@SuppressWarnings("unchecked")
			List<Attach> attachments = (List<Attach>)ActionContext.getContext().getSession().get("attachments");
			// A missing or non-numeric key throws NumberFormatException, which the catch below
			// turns into "failed".
			long key = Long.parseLong(keyParam);
			// When no attachment matches, the result is still "succeed".
			if(attachments != null  && attachments.size() > 0){
				Iterator<Attach> iterator = attachments.iterator();				
				while(iterator.hasNext()){
					Attach attach = iterator.next();
					if(key == attach.getID()){					
						// Removes the item by identity and then breaks at once, so the iterator is
						// never advanced after the list has changed.
						attachments.remove(attach);
						String dir = ServerConfig.getInstance().getServerDataPath();
						// The path joins the data path and the attachment name with no separator
						// added; deleteQuietly does not throw when the file is missing.
						FileUtils.deleteQuietly(new File(dir + attach.getName()));
						break;								
					}
				}
			}
			removeResult = "succeed";
		} catch (Exception e){
			e.printStackTrace();
			_logger.error("", e);
			removeResult = "failed";
		}		
		return "remove";		
	}
}
