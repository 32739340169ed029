package com.fentenia.server.product.zendesk;

import com.fentenia.data.Group;
import com.fentenia.data.Organization;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketType;
import com.fentenia.data.TicketView;
import com.fentenia.data.User;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Turns the XML answers of a Zendesk account (Client) into the help desk's types. The remote IDs stay in the objects:
 * group and organization IDs, the users' groups and organization, and a ticket's requester and assignee, whose remote
 * user IDs are kept as the names of its creator and assignee (ImportServiceImpl maps them to the imported users).
 */
public enum XMLParser {
	INSTANCE;

	/** Zendesk status-id (0 new, 1 open, 2 pending, 3 solved, 4 closed) to the help desk's status. */
	private static final int[] STATUS = {0, 0, 1, 2, 3};

	public List<TicketView> parseViews(String xml) throws Exception {
		List<TicketView> views = new ArrayList<TicketView>();
		for (Element e : items(xml)) {
			TicketView view = new TicketView();
			view.setId(number(e, "id"));
			view.setTitle(text(e, "title"));
			views.add(view);
		}
		return views;
	}

	public List<Group> parseGroups(String xml) throws Exception {
		List<Group> groups = new ArrayList<Group>();
		for (Element e : items(xml)) {
			Group group = new Group();
			group.setID(number(e, "id"));
			group.setName(text(e, "name"));
			groups.add(group);
		}
		return groups;
	}

	public List<Organization> parseOrganizations(String xml) throws Exception {
		List<Organization> orgs = new ArrayList<Organization>();
		for (Element e : items(xml)) {
			Organization org = new Organization();
			org.setId(number(e, "id"));
			org.setName(text(e, "name"));
			org.setDescription(text(e, "notes"));
			if (number(e, "group-id") > 0) {
				Group group = new Group();
				group.setID(number(e, "group-id"));
				org.setGroup(group);
			}
			orgs.add(org);
		}
		return orgs;
	}

	/** The users by remote ID; a user's name is its e-mail address. Roles: 0 end user, 2 agent, 4 admin. */
	public Map<Long, User> parseUsers(String xml) throws Exception {
		Map<Long, User> users = new LinkedHashMap<Long, User>();
		for (Element e : items(xml)) {
			User user = new User();
			user.setName(text(e, "email"));
			user.setDisplayName(text(e, "name"));
			user.setEmails(text(e, "email"));
			user.setPhone(text(e, "phone"));
			long role = number(e, "roles");
			user.setRole(role == 4 ? 1 : role == 2 ? 2 : 3);
			List<Group> groups = new ArrayList<Group>();
			Element groupList = child(e, "groups");
			for (Element g : groupList == null ? new ArrayList<Element>() : children(groupList)) {
				Group group = new Group();
				group.setID(number(g, "id"));
				groups.add(group);
			}
			user.setGroups(groups);
			List<Organization> orgs = new ArrayList<Organization>();
			if (number(e, "organization-id") > 0) {
				Organization org = new Organization();
				org.setId(number(e, "organization-id"));
				orgs.add(org);
			}
			user.setOrganizations(orgs);
			users.put(number(e, "id"), user);
		}
		return users;
	}

	/** Ticket types: 3 (problem) becomes the problem type 1, the others the request type 0. */
	public List<Ticket> parseTickets(String xml) throws Exception {
		List<Ticket> tickets = new ArrayList<Ticket>();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
		for (Element e : items(xml)) {
			Ticket ticket = new Ticket();
			ticket.setID(number(e, "nice-id"));
			ticket.setSubject(text(e, "subject"));
			ticket.setDescription(text(e, "description"));
			User creator = new User();
			creator.setName(text(e, "requester-id"));
			ticket.setCreator(creator);
			if (number(e, "assignee-id") > 0) {
				User assignee = new User();
				assignee.setName(text(e, "assignee-id"));
				ticket.setAssignTech(assignee);
			}
			TicketStatus status = new TicketStatus();
			status.setID(STATUS[(int) Math.min(Math.max(number(e, "status-id"), 0), 4)]);
			ticket.setStatus(status);
			ticket.setPriority((short) Math.max(number(e, "priority-id") - 1, 0));
			TicketType type = new TicketType();
			type.setID(number(e, "ticket-type-id") == 3 ? 1 : 0);
			ticket.setType(type);
			if (number(e, "problem-id") > 0)
				ticket.setLinkedProblemID(number(e, "problem-id"));
			if (text(e, "created-at") != null)
				ticket.setCreateDate(format.parse(text(e, "created-at")));
			tickets.add(ticket);
		}
		return tickets;
	}

	/** The elements under the answer's root (one per group, user, ticket...). */
	private static List<Element> items(String xml) throws Exception {
		return children(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement());
	}

	private static List<Element> children(Element parent) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element)
				list.add((Element) n);
		}
		return list;
	}

	private static Element child(Element parent, String name) {
		for (Element e : children(parent)) {
			if (e.getTagName().equals(name))
				return e;
		}
		return null;
	}

	/** The text of the named child; null when it is missing or empty. */
	private static String text(Element parent, String name) {
		Element e = child(parent, name);
		String text = e == null ? "" : e.getTextContent().trim();
		return text.length() == 0 ? null : text;
	}

	/** The number in the named child; -1 when it is missing or empty. */
	private static long number(Element parent, String name) {
		String text = text(parent, name);
		return text == null ? -1 : Long.parseLong(text);
	}
}
