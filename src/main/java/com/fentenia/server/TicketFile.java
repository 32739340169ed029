package com.fentenia.server;

import com.common.server.Dao;
import com.common.utils.FilePath;
import com.fentenia.data.Attach;
import com.fentenia.data.TempAttach;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketComment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * The files of tickets, in the server's data folder (ServerConfig.getServerDataPath): a ticket's
 * description and attachments live in its customer's folder "customers/<customer id>/" under
 * "tickets/<FilePath of the ticket id>/"; an attachment's name is its path relative to the customer's
 * folder. Uploads wait in "temp/", their name relative to the data folder, until they are copied to a
 * ticket or comment.
 */
public class TicketFile {
    private static Log _logger = LogFactory.getLog(TicketFile.class);

    private static String getDataPath() {
        return ServerConfig.getInstance().getServerDataPath();
    }

    private static String getTicketPath(long ticketID) {
        return "tickets/" + FilePath.getBaseDirectory(ticketID, 3) + "/";
    }

    /** The customer's folder in the data folder, e.g. data + "customers/42/". */
    private static File getCustomerFile(long customerID, String name) {
        return new File(getDataPath() + "customers" + FilePath.getBaseDirectory(customerID) + "/" + name);
    }

    /** Stores the upload under the data folder (or in dir when given); the attach's name becomes its path. */
    public static Attach createTempFile(TempAttach attach, InputStream is, File dir) throws IOException {
        if (attach.getID() == -1L) {
            attach.setID(Dao.nextID());
        }
        String name = "temp/" + attach.getID();
        File file = dir == null ? new File(getDataPath() + name) : new File(dir, String.valueOf(attach.getID()));
        write(file, is);
        attach.setName(dir == null ? name : file.getPath());
        attach.setUploadDate(new Date());
        return attach;
    }

    /** Stores an attachment of the ticket from the stream and names it by its path. */
    public static Attach createAttachFile(long customerID, Attach attach, long ticketID, InputStream is) {
        if (attach.getID() == -1L) {
            attach.setID(Dao.nextID());
        }
        String name = getTicketPath(ticketID) + attach.getID();
        try {
            write(getCustomerFile(customerID, name), is);
        } catch (IOException e) {
            _logger.error("", e);
            return null;
        }
        attach.setName(name);
        attach.setUploadDate(new Date());
        return attach;
    }

    /** Moves the uploads to the ticket's folder; they become the ticket's attaches. */
    public static boolean copyAttachments(Ticket ticket, ArrayList uploadFiles) {
        List<Attach> attaches = copyAttachments(ticket.getCustomerID(), ticket.getID(), uploadFiles);
        if (attaches == null) return false;
        ticket.setAttaches(attaches);
        return true;
    }

    /** Moves the uploads to the commented ticket's folder; they become the comment's attaches. */
    public static boolean copyAttachments(TicketComment comment, ArrayList uploadFiles) {
        List<Attach> attaches = copyAttachments(comment.getCommenter().getCustomerID(), comment.getTicketID(), uploadFiles);
        if (attaches == null) return false;
        comment.setAttaches(attaches);
        return true;
    }

    private static List<Attach> copyAttachments(long customerID, long ticketID, List<?> uploadFiles) {
        List<Attach> attaches = new ArrayList<Attach>();
        try {
            for (Object o : uploadFiles) {
                Attach temp = (Attach) o;
                Attach attach = new Attach();
                attach.setID(temp.getID());
                attach.setDisplayName(temp.getDisplayName());
                attach.setName(getTicketPath(ticketID) + temp.getID());
                File source = new File(getDataPath() + temp.getName());
                FileUtils.copyFile(source, getCustomerFile(customerID, attach.getName()));
                FileUtils.deleteQuietly(source);
                attaches.add(attach);
            }
        } catch (IOException e) {
            _logger.error("", e);
            return null;
        }
        return attaches;
    }

    /** The stored description of the ticket, null when the ticket or its description is missing. */
    public static String getDescription(Ticket ticket) {
        if (ticket == null) return null;
        File file = getCustomerFile(ticket.getCustomerID(), getTicketPath(ticket.getID()) + "description.html");
        if (!file.exists()) return null;
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            _logger.error("", e);
            return null;
        }
    }

    static void writeDescription(Ticket ticket) throws IOException {
        File file = getCustomerFile(ticket.getCustomerID(), getTicketPath(ticket.getID()) + "description.html");
        if (ticket.getDescription() == null) {
            FileUtils.deleteQuietly(file);
        } else {
            FileUtils.writeStringToFile(file, ticket.getDescription(), StandardCharsets.UTF_8);
        }
    }

    /** The ticket's folder with its description and attachments goes, and so does its index entry. */
    static void deleteTicketFiles(long customerID, long ticketID) {
        FileUtils.deleteQuietly(getCustomerFile(customerID, getTicketPath(ticketID)));
        Indexer.getTicketIndexer().delete(ticketID);
    }

    /** Puts the ticket, with its stored description, in the search index. */
    public static void index(Ticket ticket) {
        if (ticket == null) return;
        String description = ticket.getDescription() != null ? ticket.getDescription() : getDescription(ticket);
        Indexer.getTicketIndexer().index(ticket, description);
    }

    public static void deleteCustomerFiles(long customerID) {
        FileUtils.deleteQuietly(getCustomerFile(customerID, ""));
    }

    public static long getCustomerStorageMB(long customerID) {
        File dir = getCustomerFile(customerID, "");
        if (!dir.exists()) return 0;
        return FileUtils.sizeOfDirectory(dir) / (1024 * 1024);
    }

    private static void write(File file, InputStream is) throws IOException {
        file.getParentFile().mkdirs();
        OutputStream os = new FileOutputStream(file);
        try {
            IOUtils.copy(is, os);
        } finally {
            os.close();
        }
    }
}
