package com.fentenia.web.client;

import com.fentenia.data.Ticket;
import com.fentenia.web.client.data.ModelComment;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.List;

/**
 * GWT RPC interface of the tickets (TicketServiceImpl), at helpdesk/ticket.
 */
@RemoteServiceRelativePath("ticket")
public interface TicketService extends RemoteService {

	/** The ticket's comments, oldest first; only those end users see when visibleOnly. */
	List<ModelComment> getAllTicketComments(long ticketID, boolean visibleOnly);

	/** The ticket's row (subject, status, ...) without description and attachments; null when it is not the customer's. */
	Ticket getTicketSummary(long ticketID);
}
