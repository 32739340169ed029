/*
 * Imports users from uploaded CSV files into the requesting user's customer, or into the session's
 * customer when working with the desktop client. Each file part is run through UserImporter with
 * the delimiter and update options taken from request parameters. The users found are added in
 * bulk. The outcome is recorded in an Attach whose name gives success, partial failure or failure
 * and whose display name holds the warning text. The Attach of the last file processed is stored
 * as a one-element "attaches" list in the existing session, and no response body is written.
 */
package com.fentenia.server.servlets;

import com.common.server.Dao;
import com.fentenia.data.Attach;
import com.fentenia.data.User;
import com.fentenia.data.UserImportCsv.UserImportCsvOption;
import com.fentenia.server.DaoManager;
import com.fentenia.server.ServerSettings;
import com.fentenia.server.UserImporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

public class UserImportServlet extends ServletBase{
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp){
        doPost(req, resp);
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp){

        //get customerID
        User visitingUser = null;
        try {
            visitingUser = getUser(req);
        } catch (UnsupportedEncodingException e1) {
            _logger.error("Encoding not supported", e1);
        }

        if(visitingUser == null)
            return;

        long customerID = visitingUser.getCustomerID();
        if(ServerSettings.getInstance().workingWithDesktop())
            customerID = (Long)req.getSession(false).getAttribute("CUSTOMER_ID");

        // Create a factory for disk-based file items
        DiskFileItemFactory factory = new DiskFileItemFactory();
        // Create a new file upload handler
        ServletFileUpload upload = new ServletFileUpload(factory);
        // Decodes part headers, including file names, as UTF-8.
        upload.setHeaderEncoding("UTF-8");

        FileItem fileItem = null;

        try {
            // Parse the request
            List<FileItem> items = upload.parseRequest(req);

            Attach att = null;

            if (items != null && items.size() > 0) {
                for (Iterator<FileItem> iter = items.iterator(); iter.hasNext();) {
                    FileItem item = iter.next();

                    // handle the file
                    if (!item.isFormField()) {
                        // Form fields are skipped, and each file part is imported on its own.
                        fileItem = item;

                        InputStream istream = fileItem.getInputStream();
                        String fileName = fileItem.getName();
                        if (fileName != null && fileName.length() != 0) {
                            fileName = FilenameUtils.getName(fileName);
                            String fileExt = FilenameUtils.getExtension(fileName);

                            if(fileExt != null && fileExt.length() > 0)
                                fileExt = "." + fileExt;

                            att = new Attach();

                            // att is replaced for every file, so only the last file's result
                            // reaches the session.
                            att.setID(Dao.nextID());

                            StringBuffer errMsg = new StringBuffer();
                            //get import parameter
                            UserImportCsvOption option = new UserImportCsvOption();
                            // The options are read with getParameter rather than from the parsed
                            // multipart fields. Only the literal "true" turns on updating, and
                            // only the first character of "delimiter" is used.
                            boolean updateExisting = "true".equals(req.getParameter("update_existing_users"));
                            String delimiter = req.getParameter("delimiter");
                            if(delimiter != null && delimiter.length() > 0){
                                option.setDelimiterChar(delimiter.charAt(0));
                            }
                            option.setUpdateExistingUsers(updateExisting);
                            // The importer adds warning text to errMsg, and a non-empty errMsg
                            // marks the import as partly failed.
                            List<User> users = UserImporter.getInstance(customerID).doImport(istream, errMsg, option);
                            boolean hasWarnings = errMsg.length() > 0;
                            if(hasWarnings){
                                att.setDisplayName(errMsg.toString());
                            }

                            // With no users parsed, nothing is added, and the result name reports
                            // failure.
                            if(users.size() == 0){
                                att.setName("import_user_failed");
                            }
                            else{
                                // The updateExisting flag is passed on so the bulk insert handles
                                // users that already exist as requested.
                                DaoManager.getInstance().getUserDao(customerID).bulkAddUsers(users, updateExisting);
                                att.setName(hasWarnings ? "import_user_partly_failed" : "import_user_succeed");
                            }
                            istream.close();
                            // Removes the stored temporary upload data once the file has been
                            // imported.
                            fileItem.delete();
                        }
                    }
                }
                HttpSession session = req.getSession(false);
                // The result is saved only if a session already exists and at least one named file
                // was processed.
                if(session != null && att != null){
                    List<Attach> attaches = new ArrayList<Attach>();
                    attaches.add(att);
                    session.setAttribute("attaches", attaches);
                }
            }
        }catch(FileUploadException e){
            // Upload and I/O failures are only logged, and no response body is written in either
            // case.
            _logger.error("FileUploadException", e);
        }
        catch(IOException e){
            _logger.error("IO error", e);
        }
    }
}
