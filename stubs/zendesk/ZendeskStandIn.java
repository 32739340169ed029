/*
 * Zendesk stand-in: Zendesk (the remote help desk that the help desk's Zendesk import reads through
 * com.fentenia.server.product.zendesk.Client) cannot be had here, so this small HTTP server (the JDK's) answers the
 * Client's GETs from its own data file: /views.xml, /groups.xml, /organizations.xml, /users.xml, and
 * /views/<id>/tickets.xml, the tickets that meet every condition of that view (field, operator is, is_not, less_than or
 * greater_than, value). Every request must carry the basic-authentication account named in the data file.
 *
 * Run: java stubs/zendesk/ZendeskStandIn.java [port, default 8301] [data file, default stubs/zendesk/data.xml]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ZendeskStandIn {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8301;
        File file = new File(args.length > 1 ? args[1] : "stubs/zendesk/data.xml");
        Element data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        String account = "Basic " + Base64.getEncoder().encodeToString(
            (data.getAttribute("user") + ":" + data.getAttribute("password")).getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, data, account);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Zendesk stand-in on http://127.0.0.1:" + port + "/ with " + file);
    }

    static synchronized void answer(HttpExchange exchange, Element data, String account) throws Exception {
        if (!account.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Zendesk stand-in\"");
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        String path = exchange.getRequestURI().getPath();
        Matcher viewTickets = Pattern.compile("/views/(\\d+)/tickets\\.xml").matcher(path);
        Element answer = null;
        if (viewTickets.matches()) {
            for (Element view : children(child(data, "views"))) {
                if (viewTickets.group(1).equals(text(view, "id"))) {
                    answer = data.getOwnerDocument().createElement("tickets");
                    answer.setAttribute("type", "array");
                    for (Element ticket : children(child(data, "tickets"))) {
                        if (meets(ticket, view))
                            answer.appendChild(ticket.cloneNode(true));
                    }
                }
            }
        } else if (path.matches("/(views|groups|organizations|users)\\.xml")) {
            answer = child(data, path.substring(1, path.length() - 4));
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answer), new StreamResult(out));
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, out.size());
        exchange.getResponseBody().write(out.toByteArray());
    }

    /** Whether the ticket meets every condition of the view; numbers compare as numbers. */
    static boolean meets(Element ticket, Element view) {
        for (Element condition : children(child(view, "conditions"))) {
            String actual = text(ticket, condition.getAttribute("field")), wanted = condition.getAttribute("value");
            int cmp;
            try {
                cmp = Long.compare(Long.parseLong(actual), Long.parseLong(wanted));
            } catch (NumberFormatException e) {
                cmp = actual.compareTo(wanted);
            }
            String op = condition.getAttribute("operator");
            if (op.equals("is") ? cmp != 0 : op.equals("is_not") ? cmp == 0 : op.equals("less_than") ? cmp >= 0
                : op.equals("greater_than") ? cmp <= 0 : true)
                return false;
        }
        return true;
    }

    static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element)
                list.add((Element) n);
        }
        return list;
    }

    static Element child(Element parent, String name) {
        for (Element e : children(parent)) {
            if (e.getTagName().equals(name))
                return e;
        }
        return null;
    }

    static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? "" : e.getTextContent().trim();
    }
}
