/*
 * Both calls resolve the session user and return null when there is none. The ticket DAO is the
 * one of the user's customer, so a ticket ID is looked up within that customer only.
 */
package com.fentenia.web.server;

import com.fentenia.data.Ticket;
import com.fentenia.data.TicketComment;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.web.client.TicketService;
import com.fentenia.web.client.data.ModelComment;

import java.util.ArrayList;
import java.util.List;

/**
 * The tickets of the signed-in user's customer (helpdesk/ticket).
 */
public class TicketServiceImpl extends RemoteServiceBase implements TicketService {
	private static final long serialVersionUID = 1L;

	public List<ModelComment> getAllTicketComments(long ticketID, boolean visibleOnly) {
		User user = getUser();
		if (user == null)
			return null;
		List<ModelComment> models = new ArrayList<ModelComment>();
		// The user and visibleOnly go to the DAO, which picks the comments. Each comment is
		// wrapped in a ModelComment for the client grid.
		for (TicketComment comment : DaoManager.getInstance().getTicketDao(user.getCustomerID()).getAllTicketComments(ticketID, user, visibleOnly)) {
			ModelComment model = new ModelComment();
			model.setTicketComment(comment);
			models.add(model);
		}
		return models;
	}

	public Ticket getTicketSummary(long ticketID) {
		User user = getUser();
		return user == null ? null : DaoManager.getInstance().getTicketDao(user.getCustomerID()).getTicketSummary(ticketID);
	}
}
