/*
 * Stores files uploaded by a logged-in user, choosing the target from the "_utp" request
 * parameter: the customer logo, the user's picture, or the license file. doPost resolves the user
 * and customer ID, parses the multipart body with Commons FileUpload and writes each file part to
 * a fixed path for its type. For each stored part it builds an Attach with a new ID, and the list
 * goes into the session attribute "attaches", which is created if needed. For any other "_utp"
 * value the parts are only read, closed and deleted. destroy also stops the ticket worker and
 * email engine singletons.
 */
package com.fentenia.server.servlets;

import com.common.server.CommonServlet;
import com.common.server.Dao;
import com.common.utils.FilePath;
import com.fentenia.data.Attach;
import com.fentenia.data.User;
import com.fentenia.server.ServerConfig;
import com.fentenia.server.ServerSettings;
import com.fentenia.server.TicketWorker;
import com.fentenia.server.mail.EmailEngine;
import com.fentenia.util.ImageAdjuster;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class MainServlet extends ServletBase
{
    /** The extensions (with their dot, in lower case) of the logos and pictures stored under the web data path. */
    public static final List<String> PICTURE_EXTENSIONS = Arrays.asList(".png", ".gif", ".jpg", ".jpeg", ".bmp");

    @Override
    public void init()
    {
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    {
        // Uploads arriving by GET take exactly the same path as POST.
        doPost(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    {
        String uploadType = request.getParameter("_utp");

        User user = null;

        try
        {
            // If getUser throws, user stays null and the request ends just below.
            user = getUser(request);
        }
        catch (UnsupportedEncodingException e)
        {
            _logger.error("Encoding not supported", e);
        }

        if (user == null)
        {
            // Requests without a user return without writing any response body.
            return;
        }

        long customerID = user.getCustomerID();
        if (ServerSettings.getInstance().workingWithDesktop())
        {
            // In desktop mode the customer ID comes from the existing session's "CUSTOMER_ID"
            // attribute rather than the user, so that session must exist and hold a Long.
            customerID = (Long)request.getSession(false).getAttribute("CUSTOMER_ID");
        }

        // The factory's defaults keep small parts in memory and spool larger ones to temporary
        // files, which item.delete() removes later.
        DiskFileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload(factory);

        try
        {
            // UTF-8 header encoding lets non-ASCII file names in the part headers decode
            // correctly.
            upload.setHeaderEncoding("UTF-8");

            List<FileItem> items = upload.parseRequest(request);
            // An empty upload leaves any earlier "attaches" session attribute untouched.
            if (items != null && items.size() > 0)
            {
                List<Attach> attaches = new ArrayList<Attach>();

                for (FileItem item : items)
                {
                    if (item.isFormField() == false)
                    {
                        String name = item.getName();
                        if (name == null || name.length() == 0)
                        {
                            // An empty file input arrives with an empty name and is skipped.
                            continue;
                        }
                        // getName strips any client directory, so "C:\pics\Me.JPG" gives "Me.JPG"
                        // and the extension ".JPG". A name without an extension leaves the
                        // extension empty, which never matches the picture list, so logo and
                        // picture parts without one are dropped.
                        String baseName = FilenameUtils.getName(name);
                        String extension = FilenameUtils.getExtension(baseName);
                        if (extension != null && extension.length() > 0)
                        {
                            extension = "." + extension;
                        }
                        // a logo or picture is served from the web data folder: only picture files go there
                        if (("logo".equals(uploadType) || "user_picture".equals(uploadType))
                                && !PICTURE_EXTENSIONS.contains(extension.toLowerCase()))
                        {
                            // Rejected parts are deleted before skipping so their temporary
                            // storage does not linger.
                            item.delete();
                            continue;
                        }
                        InputStream in = item.getInputStream();

                        FileOutputStream out = null;
                        String filename = "";
                        Attach attach = null;

                        // Stored names are fixed per type, so a new upload with the same extension
                        // overwrites the previous file; for example "Me.JPG" uploaded as a picture
                        // becomes "thumb.JPG".
                        if ("logo".equals(uploadType))
                        {
                            filename = "logo" + extension;
                            out = new FileOutputStream(ServerConfig.getInstance().getCustomWebDataPath(customerID) + "/" + filename);
                        }
                        else if ("user_picture".equals(uploadType))
                        {
                            filename = "thumb" + extension;
                            out = new FileOutputStream(ServerConfig.getInstance().getUserWebDataPath(user) + "/" + filename);
                        }
                        else if ("upload_license".equals(uploadType))
                        {
                            attach = new Attach();
                            attach.setID(Dao.nextID());

                            filename = "license.txt";
                            attach.setName(filename);

                            // The license is always saved as license.txt under WEB-INF/conf of the
                            // web home, whatever the uploaded file was called.
                            out = new FileOutputStream(ServerConfig.getInstance().getWebHome() + "WEB-INF/conf/" + filename);
                        }

                        if (out != null)
                        {
                            IOUtils.copy(in, out);
                        }

                        if ("logo".equals(uploadType))
                        {
                            attach = new Attach();
                            attach.setID(Dao.nextID());
                            // The Attach name is a path relative to the base directory, here the
                            // customer's directory plus the stored file name.
                            attach.setName(FilePath.getBaseDirectory(customerID) + "/" + filename);
                        }
                        else if ("user_picture".equals(uploadType))
                        {

                            attach = new Attach();
                            attach.setID(Dao.nextID());
                            // The picture path nests the user's base directory, computed with
                            // depth 3, inside the customer's directory.
                            attach.setName(FilePath.getBaseDirectory(customerID) + "/" + FilePath.getBaseDirectory(user.getId(), 3) + "/" + filename);
                            // Convert the uploaded picture in place, then write a 32x32 small thumbnail next to it.
                            ImageAdjuster ia = new ImageAdjuster(ServerConfig.getInstance().getUserWebDataPath(user) + "/" + filename);
                            // The source and target are the same file, so the first convert
                            // rewrites the uploaded picture in place before the thumbnail is
                            // produced.
                            ia.setTargetName(ia.getSourceName());
                            ia.convert();

                            ia.setWidth(32);
                            ia.setHeight(32);
                            // The suffix comes from the uploaded name with its case kept, so
                            // "Me.JPG" gives "thumb_sm.JPG".
                            String suffix = baseName.substring(baseName.lastIndexOf(".") + 1);
                            ia.setTargetName(ServerConfig.getInstance().getUserWebDataPath(user) + "/" + "thumb_sm." + suffix);
                            ia.convert();
                        }
                        else if ("upload_license".equals(uploadType))
                        {
                            // applyLicense runs once the new license file has been written.
                            CommonServlet.applyLicense();
                        }

                        if (attach != null)
                        {
                            attaches.add(attach);
                        }

                        if (out != null)
                        {
                            out.close();
                        }
                        in.close();

                        // Each processed part's streams are closed and its temporary storage is
                        // removed before the next part.
                        item.delete();
                    }
                }

                // getSession(false) does not create a session implicitly;
                // CommonServlet.createSession is used when none exists.
                HttpSession session = request.getSession(false);
                if (session == null)
                {
                    session = CommonServlet.createSession(request);
                }
                // This replaces any earlier list with the Attach records stored in this request.
                session.setAttribute("attaches", attaches);
            }
        }
        catch (FileUploadException e)
        {
            // Parse and IO failures are only logged: no response is written, and if the loop is
            // interrupted the attaches collected so far are not put in the session.
            _logger.error("FileUploadException", e);
        }
        catch (IOException e)
        {
            _logger.error("IO error", e);
        }
    }

    @Override
    public void destroy()
    {
        super.destroy();

        // The background singletons are stopped after the base class cleanup.
        TicketWorker.getInstance().stop();
        EmailEngine.getInstance().stop();
    }
}
