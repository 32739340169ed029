package com.fentenia.server;

import com.common.client.data.ClientException;
import com.common.server.CommonServlet;
import com.common.server.DBUtils;
import com.common.server.Dao;
import com.fentenia.data.Condition;
import com.fentenia.data.Customer;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.data.User;
import com.google.gwt.user.server.rpc.AbstractRemoteServiceServlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * What the tests share: the server's settings in a temporary folder, users, customers and tickets, SQL, the mail
 * GreenMail holds, and a request with its session and response as the container hands them over.
 */
public class TicketTestSupport {
    /**
     * Each useConfig pushes the value it replaced and restoreHome pops it, so calls must pair up,
     * innermost first. An unset property is pushed as the text "null", because ArrayDeque rejects
     * null elements.
     */
    private static final Deque<String> previousConfigs = new ArrayDeque<String>();

    /** Points the server's folders (CommonServlet's configuration) at a new temporary folder, with more settings. */
    public static File useConfig(String settings) throws Exception {
        previousConfigs.push(String.valueOf(System.getProperty(CommonServlet.CONFIG_PROPERTY)));
        File dir = Files.createTempDirectory("tests").toFile();
        File config = new File(dir, "server.properties");
        FileWriter writer = new FileWriter(config);
        // Backslashes become forward slashes because a properties file treats a backslash as an
        // escape, so a "\t" in a path would load as a tab. The base path ends in a slash and
        // server.home does not.
        writer.write("server.base.path=" + new File(dir, "web").getPath().replace('\\', '/') + "/\n");
        // The caller's settings are appended after server.home. They must therefore be
        // newline-terminated lines, and an empty string adds nothing.
        writer.write("server.home=" + new File(dir, "home").getPath().replace('\\', '/') + "\n" + settings);
        writer.close();
        System.setProperty(CommonServlet.CONFIG_PROPERTY, config.getPath());
        return dir;
    }

    /** A temporary server folder, and the default statuses and types. */
    public static void useTempHome() throws Exception {
        useConfig("");
        // the statuses and types the program seeds for customer 0 at its first start (when customer_t is empty);
        // a database that had customers before gets them here
        DaoManager.getInstance().getCustomerDao().checkDefaultCustomer();
        // The statuses get IDs 0 to 3 in this order, all for customer 0 and marked default. INSERT
        // IGNORE skips rows whose key already exists, so repeated calls across tests change
        // nothing.
        String[] statuses = {"open", "pending", "solved", "closed"};
        for (int i = 0; i < statuses.length; i++) {
            exec("INSERT IGNORE INTO fm_status (id_c, customer_id_c, name_c, default_c, deleted_c) VALUES (?,0,?,1,0)", i, statuses[i]);
        }
        // Seeds two default ticket types for customer 0: id 0 with link_to_problem_c set, and id 1
        // with with_date_c set.
        exec("INSERT IGNORE INTO fm_ticket_type (id_c, customer_id_c, name_c, link_to_problem_c, with_date_c, default_c, deleted_c) "
            + "VALUES (0,0,'request',1,0,1,0), (1,0,'problem',0,1,1,0)");
    }

    /** Gives the configuration before the last useConfig back. */
    public static void restoreHome() {
        // If no useConfig came before, the deque is empty and pop throws NoSuchElementException.
        String previous = previousConfigs.pop();
        // The text "null" marks a property that was unset before, so the property is cleared
        // rather than set to that text.
        if (previous.equals("null")) {
            System.clearProperty(CommonServlet.CONFIG_PROPERTY);
        } else {
            System.setProperty(CommonServlet.CONFIG_PROPERTY, previous);
        }
    }

    /**
     * Writes the row straight into user_t with an ID from Dao.nextID, without going through
     * UserDao. The display name is the name with "The " in front, so the name x gets the display
     * name "The x".
     */
    public static User addUser(long customerID, String name, int role) {
        User user = new User();
        user.setId(Dao.nextID());
        user.setCustomerID(customerID);
        user.setName(name);
        user.setDisplayName("The " + name);
        user.setRole(role);
        exec("INSERT INTO user_t (id_c, customer_id_c, name_c, display_name_c, role_c) VALUES (?,?,?,?,?)",
            user.getId(), customerID, name, user.getDisplayName(), role);
        return user;
    }

    /** A customer added as the root adds one: a unique name (the prefix and a number) and site name. */
    public static Customer addCustomer(String prefix) throws Exception {
        Customer c = new Customer();
        // One nanoTime value feeds both the name and the site tail, so prefix "c" gives, for
        // example, name c123 and site t123.
        long n = System.nanoTime();
        c.setName(prefix + n);
        c.setUrlTail("t" + n);
        c.setStatus((short) 1);
        c.setEdition((short) 1);
        return DaoManager.getInstance().getCustomerDao().addCustomer(c);
    }

    /**
     * Sets the property, comparator and value, then returns the same object, so a condition can be
     * built inline as an argument to search.
     */
    static <T extends Condition> T condition(T condition, Ticket.Property property, Condition.Comparator comparator, Object value) {
        condition.setProperty(property);
        condition.setComparator(comparator);
        condition.setValue(value);
        return condition;
    }

    /** The subjects of the tickets the conditions find, by subject; the total is the number found. */
    static List<String> search(TicketDao dao, TicketSearchCondition.Criteria criteria, Condition... conditions) {
        // All the conditions go into one TicketSearchCondition with the given criteria. The page
        // holds at most 10 tickets, sorted by subject in ascending order.
        TicketSearchCondition condition = new TicketSearchCondition();
        condition.setCriteria(criteria);
        condition.setConditions(new ArrayList<Condition>(Arrays.asList(conditions)));
        SimplePagingConfig paging = new SimplePagingConfig();
        paging.setLimit(10);
        paging.addParameter("sortField", "subject");
        paging.addParameter("sortDir", "ASC");
        List<Ticket> found = new ArrayList<Ticket>();
        // searchTickets fills found with one page and returns the total count. When more than 10
        // tickets match, the page is shorter than the total and the check below fails, so each
        // search here must expect at most 10 tickets.
        int total = dao.searchTickets(paging, found, condition);
        List<String> subjects = new ArrayList<String>();
        for (Ticket ticket : found) subjects.add(ticket.getSubject());
        if (total != subjects.size()) throw new AssertionError(total + " found, " + subjects);
        return subjects;
    }

    /** Fails unless the call is refused with a message that holds the text. */
    public static void refused(String text, Callable<?> call) throws Exception {
        // Only a ClientException counts as a refusal. Any other exception passes through to the
        // caller, and a normal return is a failure. An empty text matches any message that is not
        // null.
        try {
            call.call();
        } catch (ClientException e) {
            if (e.getMessage() != null && e.getMessage().contains(text)) return;
            throw new AssertionError("refused with " + e.getMessage() + ", not " + text);
        }
        throw new AssertionError("not refused: " + text);
    }

    /**
     * Binds the values to positional parameters in order and runs one update. Any failure, checked
     * SQLException included, is rethrown as an unchecked IllegalStateException, so callers need no
     * throws clause.
     */
    public static void exec(String sql, Object... values) {
        try {
            Connection conn = DBUtils.getConnection();
            try {
                PreparedStatement pstmt = conn.prepareStatement(sql);
                for (int i = 0; i < values.length; i++) {
                    pstmt.setObject(i + 1, values[i]);
                }
                pstmt.executeUpdate();
                pstmt.close();
            } finally {
                conn.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each row of the query, its columns joined by "|". */
    public static List<String> rows(String sql, Object... values) throws Exception {
        List<String> rows = new ArrayList<String>();
        Connection conn = DBUtils.getConnection();
        try {
            PreparedStatement ps = conn.prepareStatement(sql);
            for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                // Columns are read with getString, so a NULL column shows as the text null. A row
                // (1, 'a') becomes "1|a", and a query with no rows gives an empty list.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.append(i > 1 ? "|" : "").append(rs.getString(i));
                rows.add(row.toString());
            }
        } finally {
            conn.close();
        }
        return rows;
    }

    /** The mails (waited for up to 5 seconds) in a mailbox of GreenMail (scripts/mail.sh: POP3 on 127.0.0.1:3110), removed from it. */
    public static List<MimeMessage> readMail(String address) throws Exception {
        List<MimeMessage> mails = new ArrayList<MimeMessage>();
        // Tries up to 50 times, 100 ms apart after the first try (about 5 s in all). It stops
        // after the first pass that finds any mail, and returns an empty list if nothing arrives.
        for (int i = 0; i < 50 && mails.isEmpty(); i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            Store store = Session.getInstance(new Properties()).getStore("pop3");
            store.connect("127.0.0.1", 3110, address, "x");
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_WRITE);
            for (Message mail : inbox.getMessages()) {
                // Each message is copied before it is flagged deleted, because the folder's
                // messages can no longer be read once the folder is closed.
                mails.add(new MimeMessage((MimeMessage) mail));
                mail.setFlag(Flags.Flag.DELETED, true);
            }
            // close(true) expunges, so the flagged mails leave the mailbox and a later read does
            // not see them again.
            inbox.close(true);
            store.close();
        }
        return mails;
    }

    /**
     * Receives the method name and the arguments, which are null when the method takes none. The
     * returned value becomes the proxy method's result.
     */
    interface Answer {
        Object answer(String method, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Answer answer) {
        // Every interface method, toString, equals and hashCode included, reaches the answer by
        // name only, so overloads share one case. If the answer returns null for a primitive
        // return type, the proxy throws NullPointerException.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> answer.answer(m.getName(), a));
    }

    /** One request (form parameters, a file) as the container hands it over, and what came back; the session is kept. */
    public static class Call {
        /**
         * Keeps insertion order, which also fixes the order of the query string.
         */
        public final Map<String, String> params = new LinkedHashMap<String, String>();
        /**
         * next shares this map by reference, so a login and any attributes carry over to later
         * requests. Null means there is no session yet.
         */
        public Map<String, Object> session;
        public String remoteAddr = "127.0.0.1", redirect;
        public int status = 200, sessionTimeout;
        public final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * Encodes text as UTF-8 into the same buffer that getOutputStream writes to. run flushes
         * it so that body() sees all the output.
         */
        final PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        byte[] body;

        /**
         * Arguments come as name, value pairs. An odd count leaves the last name without a value
         * and throws ArrayIndexOutOfBoundsException.
         */
        public Call(String... nameValues) {
            for (int i = 0; i < nameValues.length; i += 2)
                params.put(nameValues[i], nameValues[i + 1]);
        }

        /** The session LoginServlet leaves for the user. */
        public Call login(long customerID, String userName) {
            // Creates the session map if it is missing. A second login replaces the customer and
            // user names of the first.
            if (session == null)
                session = new HashMap<String, Object>();
            session.put("CUSTOMER_ID", customerID);
            session.put("USER_NAME", userName);
            return this;
        }

        public Call login(User user) {
            return login(user.getCustomerID(), user.getName());
        }

        public Call next(String... nameValues) {
            // Makes a fresh request with new parameters, output and status but the same session
            // map. If the session is still null, a session created later by either Call is not
            // shared with the other.
            Call call = new Call(nameValues);
            call.session = session;
            return call;
        }

        /** A multipart body of the fields (name, value, ...) and the file. */
        public Call upload(String fileName, byte[] file, String... fields) {
            // Writes the multipart body by hand with the fixed boundary B, which getContentType
            // announces. Each field becomes its own part ahead of the file part: fields "a", "1"
            // give --B, a form-data header naming a, a blank line and then 1.
            String part = "--B\r\nContent-Disposition: form-data; name=\"", head = "";
            for (int i = 0; i < fields.length; i += 2)
                head += part + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n";
            byte[] start = (head + part + "file\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8), end = "\r\n--B--\r\n".getBytes();
            // copyOf pads start with zeros up to the full length. The two copies then write the
            // file bytes and the closing boundary into that space.
            body = Arrays.copyOf(start, start.length + file.length + end.length);
            System.arraycopy(file, 0, body, start.length, file.length);
            System.arraycopy(end, 0, body, start.length + file.length, end.length);
            return this;
        }

        /**
         * Only these four response methods do anything. Every other call, such as setting headers
         * or the content type, gets null and is dropped.
         */
        public Call run(String method, HttpServlet servlet) throws Exception {
            servlet.service(request(method), proxy(HttpServletResponse.class, (m, a) -> {
                switch (m) {
                case "getWriter": return writer;
                case "getOutputStream": return new ServletOutputStream() {
                    public void write(int b) { out.write(b); }
                    public boolean isReady() { return true; }
                    public void setWriteListener(WriteListener l) { }
                };
                // setStatus is void, so the returned value is ignored; the assignment is what
                // counts.
                case "setStatus": return status = (Integer) a[0];
                case "sendRedirect": status = 302; return redirect = (String) a[0];
                default: return null;
                }
            }));
            writer.flush();
            return this;
        }

        public String body() {
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }

        public HttpServletRequest request(String method) throws Exception {
            // Builds the query string from params. Values are URL-encoded but names are not, so
            // a=1 and b="x y" give a=1&b=x+y.
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet())
                query.append(query.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            // The handler reads the Call's session field at the moment of each call, so it also
            // sees a map that getSession creates later.
            HttpSession httpSession = proxy(HttpSession.class, (m, a) -> {
                switch (m) {
                case "getAttribute": return session.get(a[0]);
                case "setAttribute": return session.put((String) a[0], a[1]);
                case "removeAttribute": return session.remove(a[0]);
                // invalidate empties the map but keeps it, so the Call still holds a session, now
                // empty.
                case "invalidate": session.clear(); return null;
                case "setMaxInactiveInterval": return sessionTimeout = (Integer) a[0];
                default: return null;
                }
            });
            // The body stream is made once per request, so it can be read only once. Without an
            // upload it is empty.
            ByteArrayInputStream in = new ByteArrayInputStream(body == null ? new byte[0] : body);
            return proxy(HttpServletRequest.class, (m, a) -> {
                switch (m) {
                case "getMethod": return method;
                case "getParameter": return params.get(a[0]);
                case "getSession":
                    // getSession() and getSession(true) create the map when it is missing.
                    // getSession(false) returns null while there is no session.
                    if (session == null && (a == null || (Boolean) a[0]))
                        session = new HashMap<String, Object>();
                    return session == null ? null : httpSession;
                case "getRemoteAddr": return remoteAddr;
                case "getServerName": return "127.0.0.1";
                case "getRequestURI": return "/ticket";
                case "getQueryString": return query.toString();
                case "getLocale": return Locale.ENGLISH;
                // Only an upload sets a content type, always multipart with boundary B. Plain
                // calls report length -1 and pass their values through getParameter.
                case "getContentType": return body == null ? null : "multipart/form-data; boundary=B";
                case "getContentLength": return body == null ? -1 : body.length;
                case "getContentLengthLong": return body == null ? -1L : (long) body.length;
                case "getInputStream": return new ServletInputStream() {
                    public int read() { return in.read(); }
                    public boolean isFinished() { return in.available() == 0; }
                    public boolean isReady() { return true; }
                    public void setReadListener(ReadListener l) { }
                };
                default: return null;
                }
            });
        }
    }

    /** An RPC service whose calls run in the request (and session) of the call, as RemoteServiceServlet sets it. */
    public static <T extends AbstractRemoteServiceServlet> T called(T service, Call call) throws Exception {
        // The request is built once, here. Later changes to the Call's session map still show
        // through it, but the query string is fixed at this point.
        Field field = AbstractRemoteServiceServlet.class.getDeclaredField("perThreadRequest");
        field.setAccessible(true);
        ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();
        request.set(call.request("POST"));
        // Replaces the servlet's per-thread request holder with one set only on the current
        // thread. The service sees this request only when it is called on that same thread.
        field.set(service, request);
        return service;
    }
}
