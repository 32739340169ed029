/*
 * Declares the RPC contract for ticket labels: listing them, adding and deleting one, applying
 * labels to tickets, reordering them, and listing them for a customer or an assignee.
 */
package com.fentenia.web.client;

import com.fentenia.data.TicketLabel;
import com.fentenia.web.client.data.ModelTicketLabel;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.List;
import java.util.Map;

/**
 * GWT RPC interface of the ticket labels (LabelServiceImpl), at helpdesk/label.
 */
@RemoteServiceRelativePath("label")
public interface LabelService extends RemoteService {

	List<TicketLabel> getLabels();
	String deleteLabel(TicketLabel ticketLabel);
	TicketLabel addLabel(TicketLabel ticketLabel);
	/**
	 * Takes two id lists, the labels to apply and the tickets to apply them to.
	 */
	String applyLabels(List<Long> labelIDs, List<Long> ticketIDs);
	String sortLabels(Map<Long, Short> labels);
	List<TicketLabel> getCustomerLabels();
	List<ModelTicketLabel> getLabels(String assignee);
}
