/*
 * Serves the end-user ticket pages. The act value selects creating a ticket, replying to one,
 * viewing or resolving it, a paged and filtered ticket grid, or lists of categories, subcategories
 * and technicians. Form and query values arrive through setters and public fields, each operation
 * calls the ticket, user or category DAO, and the returned result name picks the view that reads
 * the filled fields back. Create and comment share the session's 'attachments' list: a non-submit
 * request clears it, and a submit copies its files onto the ticket or comment before saving.
 * Successful saves set backURL to the ticket's view page and return REDIRECT.
 */
package com.fentenia.enduser.action;

import com.common.server.Dao;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketComment;
import com.fentenia.data.TicketFilter;
import com.fentenia.data.TicketSubCategory;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.server.TicketFile;
import com.opensymphony.xwork2.ActionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TicketAction extends BaseAction {
    public static String CREATE = "create";
    public static String COMMENT = "comment";
    public static String VIEW = "view";
    public static String GRID = "grid";
    public static String CATS = "categories";
    public static String SUB_CATS = "sub_categories";
    public static String ASSIGNEES = "assignees";
    public static String TICKET = "ticket";
    public static String REDIRECT = "redirect";

    public TicketAction() {
        tabs.put("ticket", " active");
    }

    @Override
    public String execute() {
        // A missing act shows the ticket list page through SUCCESS; an unrecognized one returns
        // ERROR.
        if (act != null) {
            if (CREATE.equals(act)) {
                return executeCreate();
            } else if (COMMENT.equals(act)) {
                return executeComment();
            } else if (VIEW.equals(act)) {
                return executeView();
            } else if (GRID.equals(act)) {
                return executeGrid();
            } else if (CATS.equals(act)) {
                return executeCategories();
            } else if (SUB_CATS.equals(act)) {
                return executeSubCategories();
            } else if (ASSIGNEES.equals(act)) {
                return executeAssignees();
            } else {
                return ERROR;
            }
        }

        return SUCCESS;
    }

    /**
     * True for null or whitespace-only text; used to reject blank subjects, descriptions and
     * comment bodies.
     */
    private boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * Bound from the comment form; it must be non-null on a comment submit, because its ticket ID
     * builds backURL.
     */
    public TicketComment ticketComment = null;

    public void setTicketComment(TicketComment ticketComment) {
        this.ticketComment = ticketComment;
    }

    public String backURL = null;
    public List<Ticket> tickets;

    private String executeComment() {
        ActionContext actionContext = ActionContext.getContext();
        Map<String, Object> params = actionContext.getParameters();
        String[] doAction = (String[]) params.get("do");
        // Saves only when 'do' has exactly one value, 'submit'; anything else clears the session
        // attachments and shows the comment form.
        if (doAction != null && doAction.length == 1 && "submit".equals(doAction[0])) {
            // backURL is set first, so every exit below returns to the ticket's view page; for
            // example, ticket ID 17 gives ticket.do?act=view&tid=17.
            backURL = "ticket.do?act=view&tid=" + ticketComment.getTicketID();
            if (isEmpty(ticketComment.getContent()))
                return REDIRECT;
            User commenter = getUser();
            ticketComment.setCommenter(commenter);
            Map<String, Object> session = ActionContext.getContext().getSession();
            // Files uploaded earlier in this session; if copying them fails, the reply is not
            // saved.
            ArrayList uploadFiles = (ArrayList) session.get("attachments");
            if (uploadFiles != null) {
                if (!TicketFile.copyAttachments(ticketComment, uploadFiles)) {
                    return REDIRECT;
                }
            }
            DaoManager.getInstance().getTicketDao(getCustomerId()).replyTicket(ticketComment);
            return REDIRECT;
        } else {
            Map<String, Object> session = ActionContext.getContext().getSession();
            // Opening the form drops any attachments left from an earlier form in this session.
            session.remove("attachments");
        }

        return COMMENT;
    }

    private String executeCreate() {
        ActionContext actionContext = ActionContext.getContext();
        Map<String, Object> params = actionContext.getParameters();
        String[] doAction = (String[]) params.get("do");
        if (doAction != null && doAction.length == 1 && "submit".equals(doAction[0])) {
            // A missing ticket, or a blank subject or description, shows the create form again.
            if (ticket == null)
                return CREATE;
            if (isEmpty(ticket.getSubject()) || isEmpty(ticket.getDescription())) {
                return CREATE;
            }

            Map<String, Object> session = ActionContext.getContext().getSession();
            ArrayList uploadFiles = (ArrayList) session.get("attachments");
            if (uploadFiles != null) {
                long cid = getCustomerId();
                // -1 marks an unset value, so a new ID and the customer ID are assigned before
                // copyAttachments receives the ticket.
                if (ticket.getID() == -1) ticket.setID(Dao.nextID());
                if (ticket.getCustomerID() == -1) ticket.setCustomerID(cid);
                if (!TicketFile.copyAttachments(ticket, uploadFiles)) {
                    backURL = "ticket.do?act=create";
                    return REDIRECT;
                }
            }

            // assigneesIds is a comma-separated list of user IDs. For '12,x,40', users 12 and 40
            // are looked up, 'x' is logged and skipped, and IDs with no matching user are skipped.
            if (assigneesIds != null) { // manually assign ticket
                String[] ids = assigneesIds.split(",");
                if (ids != null && ids.length > 0) {
                    for (String assigneeId : ids) {
                        try {
                            long techId = Long.parseLong(assigneeId);
                            User tech = DaoManager.getInstance().getUserDao(getCustomerId()).getUser(techId);
                            if (tech != null) {
                                ticket.addAssignTech(tech);
                            }
                        } catch (NumberFormatException e) {
                            _logger.error("", e);
                        }
                    }
                }
            }

            User creator = getUser();
            ticket.setCreator(creator);

            // addTicket returns the stored ticket, whose ID builds the view URL; a null return
            // renders VIEW instead of redirecting.
            Ticket nticket = DaoManager.getInstance().getTicketDao(getCustomerId()).addTicket(ticket, creator);
            if (nticket != null) {
                backURL = "ticket.do?act=view&tid=" + nticket.getID();
                return REDIRECT;
            } else {
                return VIEW;
            }
        } else {
            Map<String, Object> session = ActionContext.getContext().getSession();
            session.remove("attachments");
        }

        return CREATE;
    }

    public int total = 0;
    public int records = 0;
    public Ticket ticket = null;
    public long tid = -1; // ticket ID selected
    public String oper;

    public void setTid(long tid) {
        this.tid = tid;
    }

    public long getTid() {
        return tid;
    }

    public void setOper(String oper) {
        this.oper = oper;
    }

    public List<TicketComment> ticketComments = null;

    public List<TicketComment> getTicketComments() {
        return ticketComments;
    }

    private String executeView() {
        // tid stays -1 when no ticket is chosen, which gives VIEW.
        if (tid != -1) {
            ticket = DaoManager.getInstance().getTicketDao(getCustomerId()).getTicket(tid, getUser());
            ticketComments = DaoManager.getInstance().getTicketDao(getCustomerId()).getAllTicketComments(ticket.getID(), getUser(), true);

            // A successful resolve redirects to the same view so the page reloads the updated
            // ticket; if it fails, the ticket and comments loaded above are shown.
            if ("resolve".equals(oper)) {
                boolean result = DaoManager.getInstance().getTicketDao(getCustomerId()).resolveTicket(tid, user);
                if (result) {
                    backURL = "ticket.do?act=view&tid=" + tid;
                    return REDIRECT;
                }
            }

            return TICKET;
        }

        return VIEW;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public List<Ticket> getTickets() {
        return tickets;
    }

    public int getRecords() {
        return records;
    }

    public int getTotal() {
        return total;
    }

    public int rows = 0;

    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getRows() {
        return rows;
    }

    public int page = 0;

    public void setPage(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    public String sord = "asc";
    public String sidx = null;

    public void setSidx(String sidx) {
        this.sidx = sidx;
    }

    public void setSord(String sord) {
        this.sord = sord;
    }

    private String executeGrid() {
        // The grid is computed once per action instance; a list that is already set is returned as
        // it is.
        if (tickets == null) {
            ActionContext actionContext = ActionContext.getContext();
            Map<String, Object> params = actionContext.getParameters();
            String[] viewAction = (String[]) params.get("view");
            TicketFilter filter = null;
            // The single 'view' value maps to a status code: open 0, pending 1, resolved 2, closed
            // 3. Any other value, or none, leaves the filter null.
            if (viewAction != null && viewAction.length == 1) {
                if ("open".equals(viewAction[0])) {
                    filter = new TicketFilter();
                    filter.setStatuses(new short[]{0});
                } else if ("resolved".equals(viewAction[0])) {
                    filter = new TicketFilter();
                    filter.setStatuses(new short[]{2});
                } else if ("pending".equals(viewAction[0])) {
                    filter = new TicketFilter();
                    filter.setStatuses(new short[]{1});
                } else if ("closed".equals(viewAction[0])) {
                    filter = new TicketFilter();
                    filter.setStatuses(new short[]{3});
                }
            }
            tickets = new ArrayList<Ticket>();
            SimplePagingConfig spc = new SimplePagingConfig();
            // Pages are 1-based: 10 rows at page 3 give offset 20.
            int start = rows * page - rows;
            spc.setLimit(rows);
            spc.setOffset(start);
            spc.addParameter("sortField", sidx);
            spc.addParameter("sortDir", sord);
            spc.addParameter("user", getUserName());
            // filterTickets fills the tickets list with one page and returns the total count of
            // matching tickets.
            records = DaoManager.getInstance().getTicketDao(getCustomerId()).filterTickets(spc, tickets, filter);
            // The page count rounds up: 25 records at 10 rows give 3 pages.
            total = (int) Math.ceil((double) records / (double) rows);
        }

        return GRID;
    }

    private List<TicketCategory> categories;

    /**
     * Loaded from category DAO 0 and cached in the field; the null check stops the placeholder
     * being inserted twice when getCategories calls this again.
     */
    private String executeCategories() {
        if (categories == null) {
            categories = DaoManager.getInstance().getCategoryDao(0).getCategories();
            TicketCategory tc = new TicketCategory();
            tc.setCategory("--Please select--");
            categories.add(0, tc);
        }

        return CATS;
    }

    /**
     * Stays -1 until set, and is passed to getSubCategories as it is.
     */
    private long categoryId = -1;
    public List<User> assignees;

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    private List<TicketSubCategory> subCategories;

    private String executeSubCategories() {
        subCategories = DaoManager.getInstance().getCategoryDao(0).getSubCategories(categoryId);

        return SUB_CATS;
    }

    private String executeAssignees() {
        assignees = DaoManager.getInstance().getUserDao(getCustomerId()).getAllTechnicians(getCustomerId(), false);

        return ASSIGNEES;
    }

    public List<User> getAssignees() {
        return assignees;
    }

    /**
     * Runs executeCategories so the view gets the list even when act was not 'categories'.
     */
    public List<TicketCategory> getCategories() {
        executeCategories();
        return categories;
    }

    public List<TicketSubCategory> getSubCategories() {
        return subCategories;
    }

    public void setTicket(Ticket ticket) {
        this.ticket = ticket;
    }

    public String assigneesIds;

    public void setAssigneesIds(String assigneesIds) {
        this.assigneesIds = assigneesIds;
    }
}
