/*
 * Exposes ticket label operations for the session user, each delegating to the label DAO for that
 * user's customer. Without a session user, list and add methods return null and the rest return
 * "failed". DAO booleans become "succeed" or "failed". Labels come as customer-wide sets and
 * per-user sets. getLabels(String) picks between them by assignee name and wraps each label in a
 * ModelTicketLabel for the client.
 */
package com.fentenia.web.server;

import com.fentenia.data.TicketLabel;
import com.fentenia.data.TicketUserLabel;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.web.client.LabelService;
import com.fentenia.web.client.data.ModelTicketLabel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LabelServiceImpl extends RemoteServiceBase implements LabelService {
	
	@Override
	public List<TicketLabel> getLabels(){

		User user = getUser();
		if(user == null){return null;}
		
		long customerID = getCustomerID(user);
		return DaoManager.getInstance().getLabelDao(customerID).getLabels(user);
		 
	}

	@Override
	public String deleteLabel(TicketLabel ticketLabel) {
		
		User user = getUser();
		if(user == null){return "failed";}

		long customerID = getCustomerID(user);
		if(DaoManager.getInstance().getLabelDao(customerID).deleteLabel(ticketLabel, user))
			return "succeed";
		
		return "failed";
		
	}

	@Override
	public TicketLabel addLabel(TicketLabel ticketLabel) {
		User user = getUser();
		if(user == null){return null;}
		
		// A user label's owner is set to the caller, whatever user the client sent.
		if(ticketLabel instanceof TicketUserLabel){
			((TicketUserLabel)ticketLabel).setUser(user);
		}

		long customerID = getCustomerID(user);
		return DaoManager.getInstance().getLabelDao(customerID).addLabel(ticketLabel);
	}

	@Override
	public String applyLabels(List<Long> labelIDs, List<Long> ticketIDs) {
		
		User user = getUser();
		if(user == null){return "failed";}

		long customerID = getCustomerID(user);
		if(DaoManager.getInstance().getLabelDao(customerID).applyLabels(labelIDs, ticketIDs, user)){
			return "succeed";
		}
		
		return "failed";
		
	}

	@Override
	public String sortLabels(Map<Long, Short> labels) {
		
		User user = getUser();
		if(user == null){return "failed";}

		long customerID = getCustomerID(user);
		if(DaoManager.getInstance().getLabelDao(customerID).sortLabels(labels)){
			return "succeed";
		}

		return "failed";
		
	}

	@Override
	public List<TicketLabel> getCustomerLabels() {
		
		User user = getUser();
		if(user == null){return null;}
		
		long customerID = getCustomerID(user);
		
		List<TicketLabel> reps = new ArrayList<TicketLabel>();
		reps.addAll(DaoManager.getInstance().getLabelDao(customerID).getCustomerLabels());
		
		return reps;
	}

	@Override
	public List<ModelTicketLabel> getLabels(String assignee) {
		
		User user = getUser();
		if(user == null){return null;}

		long customerID = getCustomerID(user);
		
		List<TicketLabel> reps = new ArrayList<TicketLabel>();
		
		if(assignee != null){
			
			User u = DaoManager.getInstance().getUserDao(customerID).getUser(assignee);
			if(u != null){
				reps.addAll(DaoManager.getInstance().getLabelDao(customerID).getUserLabels(u));
			}
		}else{
			reps.addAll(DaoManager.getInstance().getLabelDao(customerID).getCustomerLabels());
		}
		
		List<ModelTicketLabel> models = new ArrayList<ModelTicketLabel>();
		for(TicketLabel l : reps){
			ModelTicketLabel m = new ModelTicketLabel();
			m.setTicketLabel(l);
			models.add(m);
		}
		
		return models;
	}

	
}
