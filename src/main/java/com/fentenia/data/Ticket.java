package com.fentenia.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * A help desk ticket. Shared with the GWT client. An ID, customer ID or linked problem ID of -1
 * means "none yet".
 */
public class Ticket implements Serializable {
	private static final long serialVersionUID = 1L;

	/** values of markAs; 0 is a normal ticket */
	public static final byte FLAG_MARKAS = 1;
	public static final byte SOLUTION_MARKAS = 2;
	public static final byte SPAM_MARKAS = 100;

	/**
	 * Ticket fields as conditions and history items name them. getID() is the number stored in
	 * the PROPERTY_C columns.
	 */
	public enum Property {
		SUBJECT(0), STATUS(1), PRIORITY(2), CATEGORY(3), SUB_CATEGORY(4), GROUP(5), ASSIGNED_TO(6),
		REQUEST_TYPE(7), CC(8), FROM(9), TO(10), DESCRIPTION(11), CREATOR(12), DUE_DATE(13),
		LINKED_PROBLEM(14), COMMENT(15), CREATE_DATE(16), MARK(17), LABEL(18);

		private int id;

		private Property(int id) {
			this.id = id;
		}

		public int getID() {
			return id;
		}
	}

	private long id = -1;
	private long customerID = -1;
	private TicketType type;
	private String subject;
	private String description;
	private String mailBox;
	private String from;
	private boolean nonTicket;
	private User creator;
	private TicketStatus status;
	private short priority;
	private TicketCategoryBase category;
	private TicketCategoryBase subCategory;
	private Group group;
	private HashSet<User> assignTechs;
	private Date createDate;
	private Date dueDate;
	private Date lastModifiedDate;
	private User lastModifiedBy;
	private User lastCommentBy;
	private long linkedProblemID = -1;
	private byte markAs;
	private int timeSpent;
	private List<Attach> attaches;
	private List<TicketComment> comments;

	public Ticket() {
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	/**
	 * For the CSV import, whose first column reaches the "iD" property as a Byte (ImportServlet
	 * readTickets); the real ID in the next column overwrites it.
	 */
	public void setID(byte id) {
		this.id = id;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public TicketType getType() {
		return type;
	}

	public void setType(TicketType type) {
		this.type = type;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMailBox() {
		return mailBox;
	}

	public void setMailBox(String mailBox) {
		this.mailBox = mailBox;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public boolean isNonTicket() {
		return nonTicket;
	}

	public User getCreator() {
		return creator;
	}

	public void setCreator(User creator) {
		this.creator = creator;
	}

	public TicketStatus getStatus() {
		return status;
	}

	public void setStatus(TicketStatus status) {
		this.status = status;
	}

	public short getPriority() {
		return priority;
	}

	public void setPriority(short priority) {
		this.priority = priority;
	}

	/** For the CSV import, whose priority column gives a TicketPriority. */
	public void setPriority(TicketPriority priority) {
		this.priority = priority == null ? 0 : priority.getID();
	}

	public TicketCategoryBase getCategory() {
		return category;
	}

	public void setCategory(TicketCategoryBase category) {
		this.category = category;
	}

	public TicketCategoryBase getSubCategory() {
		return subCategory;
	}

	public void setSubCategory(TicketCategoryBase subCategory) {
		this.subCategory = subCategory;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public HashSet<User> getAssignTechs() {
		return assignTechs;
	}

	public void setAssignTechs(HashSet<User> assignTechs) {
		this.assignTechs = assignTechs;
	}

	public void addAssignTech(User tech) {
		if (assignTechs == null)
			assignTechs = new HashSet<User>();
		assignTechs.add(tech);
	}

	/**
	 * The assignee of a ticket with one technician; with several, the first in User order. Null
	 * when nobody is assigned.
	 */
	public User getAssignTech() {
		List<User> techs = getSortedAssignTechs();
		return techs.isEmpty() ? null : techs.get(0);
	}

	/** Makes the given user the only assignee; null leaves the ticket unassigned. */
	public void setAssignTech(User tech) {
		assignTechs = new HashSet<User>();
		if (tech != null)
			assignTechs.add(tech);
	}

	/** The assignees' names in User order, joined by ", "; null when nobody is assigned. */
	public String getAssignees() {
		List<User> techs = getSortedAssignTechs();
		if (techs.isEmpty())
			return null;
		StringBuilder sb = new StringBuilder();
		for (User tech : techs) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(tech.getName());
		}
		return sb.toString();
	}

	private List<User> getSortedAssignTechs() {
		List<User> techs = new ArrayList<User>();
		if (assignTechs != null) {
			for (User tech : assignTechs) {
				if (tech != null)
					techs.add(tech);
			}
		}
		Collections.sort(techs);
		return techs;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	/** The create date in milliseconds, 0 when there is none. */
	public long getCreateTime() {
		return createDate == null ? 0 : createDate.getTime();
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public User getLastModifiedBy() {
		return lastModifiedBy;
	}

	public void setLastModifiedBy(User lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public User getLastCommentBy() {
		return lastCommentBy;
	}

	public void setLastCommentBy(User lastCommentBy) {
		this.lastCommentBy = lastCommentBy;
	}

	public long getLinkedProblemID() {
		return linkedProblemID;
	}

	public void setLinkedProblemID(long linkedProblemID) {
		this.linkedProblemID = linkedProblemID;
	}

	public byte getMarkAs() {
		return markAs;
	}

	public void setMarkAs(byte markAs) {
		this.markAs = markAs;
	}

	/** minutes */
	public int getTimeSpent() {
		return timeSpent;
	}

	public void setTimeSpent(int timeSpent) {
		this.timeSpent = timeSpent;
	}

	public List<Attach> getAttaches() {
		return attaches;
	}

	public void setAttaches(List<Attach> attaches) {
		this.attaches = attaches;
	}

	public List<TicketComment> getComments() {
		return comments;
	}

	public void setComments(List<TicketComment> comments) {
		this.comments = comments;
	}

	/**
	 * Tickets are the same ticket when their IDs are (a set of imported tickets holds each once);
	 * a ticket of ID -1, not stored yet, is only equal to itself.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Ticket))
			return false;
		return id != -1 && id == ((Ticket) o).id;
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}
}
