/*
 * Imports a customer's data from uploaded zip archives. doPost parses the multipart request, reads
 * the overwrite form field, then walks each archive's entries. Groups, organizations and users CSV
 * entries are stored as soon as they are read. tickets.csv is parsed into Ticket beans, and each
 * content entry is parsed by readDetailedTicket into a Ticket holding description, attachments and
 * comments, kept by ID. After an archive is read, its tickets are sorted, joined with their
 * content, have user references resolved by name, and are stored; every failure goes into one list
 * that decides the one-word reply.
 */
package com.fentenia.server.servlets;

import com.fentenia.data.Attach;
import com.fentenia.data.Group;
import com.fentenia.data.Organization;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketComment;
import com.fentenia.data.TicketPriority;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketSubCategory;
import com.fentenia.data.TicketType;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.server.TicketFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ParseBool;
import org.supercsv.cellprocessor.ParseDate;
import org.supercsv.cellprocessor.ParseInt;
import org.supercsv.cellprocessor.ParseLong;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvBeanReader;
import org.supercsv.prefs.CsvPreference;
import org.supercsv.util.CsvContext;

@SuppressWarnings("unchecked")
public class ImportServlet extends ServletBase {

    /**
     * Every entity written is given the customer ID from getCustomerID(req). Tickets are stored
     * only after the whole archive is read, so user lookups see the users from users.csv whatever
     * the entry order inside the zip.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {

        // Stays false unless an "overwrite" form field parses as true; it is passed to both
        // bulkAddUsers and addTicket.
        boolean override = false;
        long customerID = getCustomerID(req);

        // Filled from content entries by ticket ID and kept across all uploaded files of the
        // request.
        Map<Long, Ticket> detailedTickets = new HashMap<>();
        // Replaced, not appended to, each time a tickets.csv entry is read.
        List<Ticket> tickets = new ArrayList<>();
        // what failed to import (rows, entries, items): the client is answered failed instead of ok
        List<Exception> errors = new ArrayList<>();

        DiskFileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload(factory);
        try {
            List<FileItem> items = upload.parseRequest(req);
            // Form fields are sorted out from files first, so the overwrite flag is known before
            // any archive is processed, whatever the field order in the request.
            List<FileItem> files = new ArrayList<>();
            for (FileItem item : items) {
                if (!item.isFormField()) {
                    files.add(item);
                } else if ("overwrite".equals(item.getFieldName())) {
                    override = Boolean.valueOf(item.getString());
                }
            }

            int size = files.size();
            for (int i = 0; i < size; i++) {
                FileItem item = files.get(i);
                if (!item.isFormField()) {
                    InputStream in = item.getInputStream();
                    // Each reader below consumes only the current entry's data from zin;
                    // getNextEntry then moves on to the next entry.
                    ZipInputStream zin = new ZipInputStream(in);
                    ZipEntry entry;
                    while ((entry = zin.getNextEntry()) != null) {
                        if ("groups.csv".equals(entry.getName())) {
                            // Unlike organizations, groups get no per-row catch: an exception from
                            // reading or storing a group leaves doPost before any reply is
                            // written.
                            List<Group> groups = readGroups(zin);
                            for (Group group : groups) {
                                group.setCustomerID(customerID);
                                DaoManager.getInstance().getCustomerDao().addGroup(group);
                            }
                        } else if ("organizations.csv".equals(entry.getName())) {
                            List<Organization> organizations = readOrganizations(zin);
                            for (Organization org : organizations) {
                                try {
                                    org.setCustomerId(customerID);
                                    DaoManager.getInstance().getCustomerDao().addOrganization(org);
                                } catch (Exception e) {
                                    _logger.error("", e);
                                    errors.add(e);
                                }
                            }
                        } else if ("users.csv".equals(entry.getName())) {
                            // Malformed rows are already recorded in errors by readUsers; the rest
                            // are stored in one bulk call, and a failure of that call is recorded
                            // as a single error.
                            List<User> users = readUsers(zin, customerID, errors);
                            try {
                                DaoManager.getInstance().getUserDao(customerID).bulkAddUsers(users, override);
                            } catch (Exception e) {
                                _logger.error("", e);
                                errors.add(e);
                            }
                        } else if ("tickets.csv".equals(entry.getName())) {
                            tickets = readTickets(zin, errors);
                        } else if (entry.getName().startsWith("content")) {
                            try {
                                String fileName = entry.getName();
                                // The ID is the text between the last "/" and ".eml", e.g.
                                // "content/42.eml" gives 42. A name without ".eml" makes
                                // lastIndexOf return -1, so substring throws and the entry is
                                // recorded as an error.
                                long id = Long.parseLong(fileName.substring(fileName.lastIndexOf("/") + 1, fileName.lastIndexOf(".eml")));
                                Ticket ticket = new Ticket();
                                ticket.setID(id);
                                // readDetailedTicket returns null when MIME parsing fails;
                                // ticket.getID() on the next line then throws, and the catch below
                                // records it.
                                ticket = readDetailedTicket(zin, req, ticket);
                                detailedTickets.put(ticket.getID(), ticket);
                            } catch (Exception e) {
                                _logger.error("error", e);
                                errors.add(e);
                            }
                        }
                    }

                    // Tickets are added in ascending ID order. Comparing instead of subtracting
                    // keeps large long IDs from overflowing an int result, e.g. IDs 7 and 3 give
                    // 1, so 3 is added first.
                    Collections.sort(tickets, new Comparator<Ticket>() {

                        @Override
                        public int compare(Ticket o1, Ticket o2) {
                            if (o1.getID() == o2.getID()) {
                                return 0;
                            } else if (o1.getID() > o2.getID()) {
                                return 1;
                            } else {
                                return -1;
                            }
                        }

                    });

                    for (Ticket ticket : tickets) {
                        ticket.setCustomerID(customerID);
                        // A ticket with no content entry is skipped and counted as an error.
                        // Content entries whose IDs are absent from tickets.csv are never stored.
                        Ticket detailed = detailedTickets.get(ticket.getID());
                        if (detailed == null) {
                            errors.add(new Exception("no content for ticket " + ticket.getID()));
                            continue;
                        }
                        ticket.setDescription(detailed.getDescription());
                        ticket.setAttaches(detailed.getAttaches());
                        ticket.setComments(detailed.getComments());

                        //set creator
                        if (ticket.getCreator() != null && ticket.getCreator().getId() <= 0) {
                            User creator = DaoManager.getInstance().getUserDao(customerID).getUser(ticket.getCreator().getName());
                            if (creator != null) {
                                ticket.setCreator(creator);
                            } else {
                                errors.add(new Exception("no creator " + ticket.getCreator().getName() + " for ticket " + ticket.getID()));
                                continue;
                            }
                        }

                        //set assignTechs
                        if (ticket.getAssignTechs() != null && ticket.getAssignTechs().size() > 0) {
                            // Technicians not found by name are dropped without an error, unlike
                            // the creator.
                            HashSet<User> assign = ticket.getAssignTechs();
                            HashSet<User> assignTechs = new HashSet<>();
                            for (User user : assign) {
                                User usr = DaoManager.getInstance().getUserDao(customerID).getUser(user.getName());
                                if (usr != null) {
                                    assignTechs.add(usr);
                                }
                            }
                            ticket.setAssignTechs(assignTechs);
                        }

                        //set lastCommentBy
                        if (ticket.getLastCommentBy() != null) {
                            if (ticket.getLastCommentBy().getId() <= 0) {
                                User lastCommentBy = DaoManager.getInstance().getUserDao(customerID).getUser(ticket.getLastCommentBy().getName());
                                if (lastCommentBy != null) {
                                    ticket.setLastCommentBy(lastCommentBy);
                                } else {
                                    ticket.setLastCommentBy(null);
                                }
                            }
                        }

                        //set lastModifiedBy
                        if (ticket.getLastModifiedBy() != null) {
                            if (ticket.getLastModifiedBy().getId() <= 0) {
                                User lastModifiedBy = DaoManager.getInstance().getUserDao(customerID).getUser(ticket.getLastModifiedBy().getName());
                                if (lastModifiedBy != null) {
                                    ticket.setLastModifiedBy(lastModifiedBy);
                                } else {
                                    ticket.setLastModifiedBy(null);
                                }
                            }
                        }

                        // getUser(req) is the importing user, passed along with the overwrite
                        // flag.
                        DaoManager.getInstance().getTicketDao(customerID).addTicket(ticket, getUser(req), override);

                    }

                    // Reached only when the archive was processed without an uncaught exception;
                    // delete removes the upload's temporary storage.
                    in.close();
                    item.delete();
                }

            }

        } catch (FileUploadException e) {
            _logger.error("Upload error", e);
            errors.add(e);
        }

        res.setContentType("text/html;charset=UTF-8");
        // Any recorded error yields "failed", even when most data was stored.
        res.getWriter().print(errors.isEmpty() ? "ok" : "failed");
        res.flushBuffer();
    }

    /**
     * Decodes the entry with the platform's default charset. getHeader(true) skips the header row.
     * Columns map to "iD", parsed as a long, and "name", kept as text. Reading stops when read
     * returns null at the entry's end, and a malformed row throws out of the method.
     */
    private List<Group> readGroups(ZipInputStream zin) throws IOException {
        List<Group> groups = new ArrayList<>();
        CsvBeanReader reader = new CsvBeanReader(new InputStreamReader(zin), CsvPreference.STANDARD_PREFERENCE);
        reader.getHeader(true);
        String[] nameMapping = new String[]{"iD", "name"};
        CellProcessor[] processors = new CellProcessor[]{new ParseLong(), null};
        Group group;
        while ((group = reader.read(Group.class, nameMapping, processors)) != null) {
            groups.add(group);
        }
        return groups;
    }

    /**
     * Same layout as readGroups, mapping the ID column to the property "id".
     */
    private List<Organization> readOrganizations(ZipInputStream zin) throws IOException {
        List<Organization> organizations = new ArrayList<>();
        CsvBeanReader reader = new CsvBeanReader(new InputStreamReader(zin), CsvPreference.STANDARD_PREFERENCE);
        reader.getHeader(true);
        String[] nameMapping = new String[]{"id", "name"};
        CellProcessor[] processors = new CellProcessor[]{new ParseLong(), null};
        Organization organization;
        while ((organization = reader.read(Organization.class, nameMapping, processors)) != null) {
            organizations.add(organization);
        }
        return organizations;
    }

    /**
     * Reads twelve columns. role and timezoneOffset are parsed as ints, validated as a boolean,
     * and organizations by createOrganizationsProcessor; the other columns stay text.
     */
    private List<User> readUsers(ZipInputStream zin, long customerID, List<Exception> errors) throws IOException {
        List<User> users = new ArrayList<>();
        CsvBeanReader reader = new CsvBeanReader(new InputStreamReader(zin), CsvPreference.STANDARD_PREFERENCE);
        reader.getHeader(true);
        String[] nameMapping = new String[]{"name", "role", "displayName", "emails", "phone", "address", "postCode", "postLocalCode", "validated", "timezoneID", "timezoneOffset", "organizations"};
        CellProcessor[] processors = new CellProcessor[]{null, new ParseInt(), null, null, null, null, null, null, new ParseBool(), null, new ParseInt(), createOrganizationsProcessor(customerID)};

        User user;
        // Runs until read returns null. A row that throws a runtime exception is logged, recorded,
        // and left out of the returned list.
        while (true) {
            try {
                if ((user = reader.read(User.class, nameMapping, processors)) == null) {
                    break;
                }
                user.setCustomerID(customerID);
                // no one knows the password: the user sets one by the password reset
                user.setPassword(UUID.randomUUID().toString().replace("-", ""));
                users.add(user);
            } catch (RuntimeException e) { // a malformed row: it is left out, the rows after it are read
                _logger.error("", e);
                errors.add(e);
            }
        }

        return users;
    }

    /**
     * Turns a comma-separated ID cell such as "3, 7" into the set of organizations 3 and 7 fetched
     * from the customer DAO; an empty or missing cell gives an empty set. An ID that fails to
     * parse or load is logged and skipped without being added to the import errors.
     */
    private CellProcessor createOrganizationsProcessor(long customerID) {
        return new CellProcessor() {
            @Override
            public Object execute(Object o, CsvContext context) {
                String ids = (String) o;
                if (ids == null || ids.length() == 0) {
                    return new HashSet<>();
                } else {
                    HashSet<Organization> organizations = new HashSet<>();
                    String[] arr = ids.split(",");
                    for (String str : arr) {
                        if (str != null && str.trim().length() >= 0) {
                            try {
                                long id = Long.parseLong(str.trim());
                                Organization org = DaoManager.getInstance().getCustomerDao().getOrganization(id);
                                organizations.add(org);
                            } catch (Exception e) {
                                _logger.error("", e);
                            }
                        }
                    }
                    return organizations;
                }
            }
        };
    }

    /**
     * Reads eighteen columns. The first two both map to "iD": the first goes through
     * createLocationProcessor and the second through ParseLong. Rows that throw are recorded and
     * skipped, as in readUsers.
     */
    private List<Ticket> readTickets(ZipInputStream zin, List<Exception> errors) throws IOException {
        List<Ticket> tickets = new ArrayList<>();
        CsvBeanReader reader = new CsvBeanReader(new InputStreamReader(zin), CsvPreference.STANDARD_PREFERENCE);
        reader.getHeader(true);
        String[] nameMapping = new String[]{"iD", "iD", "type", "subject", "creator", "status", "priority", "category", "subCategory", "assignTechs", "group", "createDate", "dueDate", "linkedProblemID", "lastModifiedDate", "lastModifiedBy", "lastCommentBy", "markAs"};
        // createDate and lastModifiedDate are required, while dueDate is wrapped in Optional so an
        // empty cell gives null. The date pattern has two spaces between date and time. Type,
        // status and priority cells are required; category, subcategory and group may be empty.
        CellProcessor[] processors = new CellProcessor[]{createLocationProcessor(), new ParseLong(), createTicketTypeProcessor(), null, createUserProcessor(), createTicketStatusProcessor(), createPriorityProcessor(), createCategoryProcessor(), createSubCategoryProcessor(), createUserProcessor(), createGroupProcessor(), new ParseDate("yyyy-MM-dd  HH:mm:ss"), new Optional(new ParseDate("yyyy-MM-dd  HH:mm:ss")), new ParseLong(), new ParseDate("yyyy-MM-dd  HH:mm:ss"), createUserProcessor(), createUserProcessor(), createMarkProcessor()};

        Ticket ticket;
        while (true) {
            try {
                if ((ticket = reader.read(Ticket.class, nameMapping, processors)) == null) {
                    break;
                }
                tickets.add(ticket);
            } catch (RuntimeException e) { // a malformed row: it is left out, the rows after it are read
                _logger.error("", e);
                errors.add(e);
            }
        }
        return tickets;
    }

    /**
     * Parses the cell as a byte. Text outside -128..127 or non-numeric text throws
     * NumberFormatException, which fails the row in readTickets.
     */
    private CellProcessor createLocationProcessor() {
        return new CellProcessor() {
            @Override
            public Object execute(Object o, CsvContext context) {
                byte location = Byte.parseByte((String) o);
                return Byte.valueOf(location);
            }
        };
    }

    /**
     * Only the ID is set; the type is resolved from that ID when the ticket is stored. An empty
     * cell reaches Short.parseShort as null and fails the row; priority and status below behave
     * the same.
     */
    private CellProcessor createTicketTypeProcessor() {
        return new CellProcessor() {
            @Override
            public Object execute(Object o, CsvContext context) {
                TicketType ticketType = new TicketType();
                ticketType.setID(Short.parseShort((String) o));
                return ticketType;
            }
        };
    }

    private CellProcessor createPriorityProcessor() {
        return new CellProcessor() {
            @Override
            public Object execute(Object o, CsvContext context) {
                TicketPriority ticketPriority = new TicketPriority();
                ticketPriority.setID(Short.parseShort((String) o));
                return ticketPriority;
            }
        };
    }

    /**
     * Optional returns null for an empty cell, so the short is parsed only when a value is
     * present; subcategory and group work the same way.
     */
    private CellProcessor createCategoryProcessor() {
        return new Optional(new CellProcessor() {
            @Override
            public Object execute(Object o, CsvContext context) {
                TicketCategory ticketCategory = new TicketCategory();
                ticketCategory.setID(Short.parseShort((String) o));
                return ticketCategory;
            }
        });

    }

    private CellProcessor createSubCategoryProcessor() {
        return new Optional(new CellProcessor() {
            @Override
            public Object execute(Object o, CsvContext context) {
                TicketSubCategory subCategory = new TicketSubCategory();
                subCategory.setID(Short.parseShort((String) o));
                return subCategory;
            }
        });
    }

    private CellProcessor createTicketStatusProcessor() {
        return new CellProcessor() {
            @Override
            public Object execute(Object o, CsvContext context) {
                TicketStatus status = new TicketStatus();
                status.setID(Short.parseShort((String) o));
                return status;
            }
        };
    }

    /**
     * Used for creator, assignTechs, lastModifiedBy and lastCommentBy. A bracketed cell such as
     * "[ann, bob]" gives a set of two users known by name only, with blank items skipped. Any
     * other non-empty cell gives one such user, and an empty cell gives null. doPost later swaps
     * these name-only users for stored ones.
     */
    private CellProcessor createUserProcessor() {
        return new CellProcessor() {
            @Override
            public Object execute(Object o, CsvContext context) {
                String str = (String) o;
                if (str == null || str.length() == 0) {
                    return null;
                }
                if (str.startsWith("[") && str.endsWith("]")) {
                    HashSet<User> users = new HashSet<>();
                    str = str.substring(1, str.length() - 1);
                    String[] strArr = str.split(",");
                    for (String s : strArr) {
                        if (s != null && s.trim().length() > 0) {
                            User user = new User();
                            user.setName(s.trim());
                            users.add(user);
                        }
                    }
                    return users;
                } else {
                    User user = new User();
                    user.setName(str);
                    return user;
                }
            }
        };
    }

    /**
     * Maps FLAG, SPAM and SOLUTION exactly, case included, to the Ticket constants; a blank or any
     * other value gives 0.
     */
    private CellProcessor createMarkProcessor() {
        return new CellProcessor() {
            @Override
            public Object execute(Object o, CsvContext context) {
                byte markAs = 0;
                String value = (String) o;
                if (StringUtils.isNotBlank(value)) {
                    if ("FLAG".equals(value)) {
                        markAs = Ticket.FLAG_MARKAS;
                    } else if ("SPAM".equals(value)) {
                        markAs = Ticket.SPAM_MARKAS;
                    } else if ("SOLUTION".equals(value)) {
                        markAs = Ticket.SOLUTION_MARKAS;
                    }
                }
                return markAs;
            }
        };
    }

    private CellProcessor createGroupProcessor() {
        return new Optional(new CellProcessor() {
            @Override
            public Object execute(Object o, CsvContext context) {
                Group group = new Group();
                group.setID(Long.parseLong((String) o));
                return group;
            }
        });
    }

    /**
     * The first MIME body part is the description. Each later part is either a comment, marked by
     * a "ticket_part: comment" header, or an attachment. Attachment files are written through
     * TicketFile.createAttachFile under this ticket's ID before the ticket itself is stored. A
     * MessagingException is logged and gives null, while cast errors propagate to doPost's catch.
     */
    private Ticket readDetailedTicket(ZipInputStream zin, HttpServletRequest req, Ticket ticket) throws IOException {
        final long customerID = getCustomerID(req);
        try {
            // A null Session is passed because the message is only parsed from the stream, never
            // sent.
            MimeMessage msg = new MimeMessage(null, zin);
            Multipart multipart = (Multipart) msg.getContent();
            MimeBodyPart descPart = (MimeBodyPart) multipart.getBodyPart(0);
            ticket.setDescription((String) descPart.getContent());
            List<Attach> attaches = new ArrayList<>();
            List<TicketComment> ticketComments = new ArrayList<>();
            int count = multipart.getCount();
            for (int i = 1; i < count; i++) {
                MimeBodyPart part = (MimeBodyPart) multipart.getBodyPart(i);
                String[] ticketPart = part.getHeader("ticket_part");
                if (ticketPart != null && "comment".equals(ticketPart[0])) {
                    // the comment is a nested message; it is written to a temporary file and parsed again
                    File temp = File.createTempFile("comment", ".eml");
                    MimeMessage message;
                    try {
                        part.saveFile(temp);
                        FileInputStream fis = new FileInputStream(temp);
                        message = new MimeMessage(null, fis);
                        fis.close();
                    } finally {
                        temp.delete();
                    }
                    TicketComment comment = new TicketComment();

                    // The personal name of the first From address is taken as the commenter's user
                    // name and looked up in this customer's user DAO.
                    InternetAddress address = (InternetAddress) message.getFrom()[0];

                    String personal = address.getPersonal();

                    comment.setCommenter(DaoManager.getInstance().getUserDao(customerID).getUser(personal));
                    Multipart commentMultipart = (Multipart) message.getContent();
                    comment.setContent((String) commentMultipart.getBodyPart(0).getContent());
                    int attachCount = commentMultipart.getCount();
                    List<Attach> commentAttaches = new ArrayList<>();
                    // Starts at 0, so the comment's text part also passes through
                    // importAttachment, which returns null for it unless it has a file name and an
                    // attachment disposition.
                    for (int j = 0; j < attachCount; j++) {
                        MimeBodyPart bodyPart = (MimeBodyPart) commentMultipart.getBodyPart(j);
                        Attach attach = importAttachment(bodyPart);

                        if (attach != null) {
                            // createAttachFile may itself return null, hence the second check
                            // before adding.
                            attach = TicketFile.createAttachFile(customerID, attach, ticket.getID(), bodyPart.getInputStream());
                        }
                        if (attach != null) {
                            commentAttaches.add(attach);
                        }
                    }
                    comment.setAttaches(commentAttaches);
                    ticketComments.add(comment);
                } else {
                    Attach attach = importAttachment(part);
                    if (attach != null) {
                        attach = TicketFile.createAttachFile(customerID, attach, ticket.getID(), part.getInputStream());

                    }
                    if (attach != null) {
                        attaches.add(attach);
                    }

                }
            }

            ticket.setAttaches(attaches);
            ticket.setComments(ticketComments);
            return ticket;
        } catch (MessagingException e) {
            _logger.error("", e);
        }
        return null;

    }

    /**
     * Returns an Attach only for a part with a file name and a disposition of "attachment",
     * compared without regard to case; the name is MIME-decoded first. The ID comes from the
     * "attach_id" header, with repeated headers joined by ",". A non-numeric value throws
     * NumberFormatException, which is not caught here.
     */
    private Attach importAttachment(MimeBodyPart part) {
        try {
            String fileName = part.getFileName();
            if (fileName == null) {
                return null;
            }
            fileName = MimeUtility.decodeText(fileName);
            String disposition = part.getDisposition();

            if (!Part.ATTACHMENT.equalsIgnoreCase(disposition)) {
                return null;
            }

            Attach attach = new Attach();
            attach.setID(Long.parseLong(part.getHeader("attach_id", ",")));
            attach.setDisplayName(fileName);
            return attach;
        } catch (IOException e) {
            _logger.error("", e);
        } catch (MessagingException e) {
            _logger.error("", e);
        }

        return null;
    }

}
