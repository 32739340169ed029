/*
 * Brings data into the session's customer in two ways: user imports done by UserImporter, and a
 * migration from Zendesk through its Client and XMLParser. The Zendesk import runs groups,
 * organizations, users and then tickets. Each step rewrites references using the old-to-new id
 * maps built by the steps before it. Records are saved with id -1, and the id on the object the
 * DAO returns is taken as the new id. An error in one organization or user is logged and that
 * record is skipped. An error anywhere else ends the import with "failed".
 */
package com.fentenia.web.server;

import com.fentenia.data.Group;
import com.fentenia.data.Organization;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketView;
import com.fentenia.data.User;
import com.fentenia.data.UserImportAD.UserImportAdOption;
import com.fentenia.data.UserImportCsv.UserImportCsvOption;
import com.fentenia.server.DaoManager;
import com.fentenia.server.UserImporter;
import com.fentenia.server.product.zendesk.Client;
import com.fentenia.server.product.zendesk.XMLParser;
import com.fentenia.web.client.ImportService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class ImportServiceImpl extends RemoteServiceBase implements ImportService  {
	static Log _logger = LogFactory.getLog(ImportServiceImpl.class);
	@Override
	public String importUsers(String filePath, UserImportCsvOption options) {
		User user = getUser();
		if(user == null){return "failed";}		
		long customerID = getCustomerID(user);
		
		StringBuffer errorMessage = new StringBuffer();
		
		UserImporter userImporter = UserImporter.getInstance(customerID);
		List<User> users = userImporter.doImport(filePath, errorMessage,  options);
		
		DaoManager.getInstance().getUserDao(customerID).bulkAddUsers(users, options.updateExistingUsers());
		
		return errorMessage.length() == 0? "import_user_succeed": errorMessage.toString();
	}

	@Override
	public String importUsers(UserImportAdOption options) {
		User user = getUser();
		if(user == null){return "failed";}
		long customerID = getCustomerID(user);
		
		StringBuffer errorMessage = new StringBuffer();
		
		UserImporter userImporter = UserImporter.getInstance(customerID);
		List<User> users = userImporter.doImport(options, errorMessage);
		
		DaoManager.getInstance().getUserDao(customerID).bulkAddUsers(users, options.updateExistingUsers());
		
		
		return errorMessage.length() == 0? "import_user_succeed" : errorMessage.toString();
		
	}

	@Override
	public List<TicketView> getZendeskViews(String orgname, String username, String password) {
		Client client = new Client(orgname, username, password);
		
		String response = null;
		
		try {
			response = client.getViews();
			return XMLParser.INSTANCE.parseViews(response);
		} catch (IOException e) {
			_logger.error("", e);
		}catch (Exception e) {
			_logger.error("", e);
		}
		
		return null;
		
	}

	@Override
	public String importZendesk(String hostname,
			String username, String password, List<TicketView> views) {
		Client client = new Client(hostname, username, password);
		
		String response = null;
		
		try {
			response = client.getGroups();
			 Map<Long, Long> groupIdMap = importGroups(XMLParser.INSTANCE.parseGroups(response));
			 
			 response = client.getOrganizations();
			 Map<Long, Long> orgIdMap = importOrganizations(XMLParser.INSTANCE.parseOrganizations(response), groupIdMap);
			 
			 response = client.getUsers();
			 Map<Long, String> userNameMap = addUsers(XMLParser.INSTANCE.parseUsers(response), groupIdMap, orgIdMap);
			 
			 
			 // Tickets from every selected view are pooled into one set before any is imported.
			 Set<Ticket> tickets = new HashSet<Ticket>();
			 for(TicketView view : views){			
				 response = client.getTicketsByView(view.getId());
				 tickets.addAll(XMLParser.INSTANCE.parseTickets(response));
			 }
			 
			 importTickets(tickets, userNameMap);
			 return "succeed";
		} catch (IOException e) {
			_logger.error("", e);
		}catch (Exception e) {
			_logger.error("", e);
		}
		
		return "failed";
	}
	
	/**
	 * Maps each source group id to the id of its saved copy. For example, a group read as 7 and
	 * saved as 42 gives 7 → 42, which organizations and users then use.
	 */
	private Map<Long, Long> importGroups(List<Group> groups){
		Map<Long, Long> groupIdMap = new HashMap<Long, Long>();
		
		for(Group group : groups){
			group.setCustomerID(getCustomerIDFromSession());
			
			long oldId = group.getID();
			group.setID(-1);
			group = DaoManager.getInstance().getCustomerDao().addGroup(group);
			long newId = group.getID();
			groupIdMap.put(oldId, newId);
		}
		
		return groupIdMap;
	}
	
	private Map<Long, Long> importOrganizations(List<Organization> orgs, Map<Long, Long> groupIdMap){
		Map<Long, Long> orgIdMap = new HashMap<Long, Long>();
		
		for(Organization org : orgs){
			org.setCustomerId(getCustomerIDFromSession());
			
			try{
				
				Group group = org.getGroup();
				if(group != null){
					// The parsed group carries a source id, so it is replaced by the stored group
					// found under the new id.
					group = DaoManager.getInstance().getCustomerDao().getGroup(groupIdMap.get(group.getID()));
					org.setGroup(group);
				}
				
				long oldId = org.getId();
				org.setId(-1);
				org = DaoManager.getInstance().getCustomerDao().addOrganization(org);
				
				long newId = org.getId();
				orgIdMap.put(oldId, newId);
					
			}catch(Exception e){
				_logger.error("", e);
			}
		}
		
		return orgIdMap;
		
	}
	
	/**
	 * Saves each source user under the session customer with groups and organizations remapped.
	 * Returns a map from source user id to saved user name, which importTickets uses to find
	 * creators and assignees.
	 */
	private Map<Long, String> addUsers(Map<Long, User> users, Map<Long, Long> groupIdMap, Map<Long, Long> orgIdMap) {
		Map<Long, String> userNameMap  = new HashMap<Long, String>();
		
		 for (Map.Entry<Long, User> entry : users.entrySet()) {
			 
			 User user = entry.getValue();
			 user.setCustomerID(getCustomerIDFromSession());
			 
			 try{
				 List<Group> groups = user.getGroups();
				 List<Group> newGroups = new ArrayList<Group>();
				 
				 for(Group g : groups){
					 // An unmapped group id yields null, and unboxing it throws; the catch below
					 // then skips the whole user.
					 long newGroupId = groupIdMap.get(g.getID());
					 g = DaoManager.getInstance().getCustomerDao().getGroup(newGroupId);
					 if(g != null){
						 newGroups.add(g);
					 }
				 }
				 
				 user.setGroups(newGroups);
				 
				 List<Organization> orgs = user.getOrganizations();
				 if(orgs != null){
					
					 List<Organization> newOrgs = new ArrayList<Organization>();
					
					 for(Organization org : orgs){					
						 // An organization missing from orgIdMap is looked up with -1, and any
						 // null result is left out.
						 org = DaoManager.getInstance().getCustomerDao().getOrganization(orgIdMap.containsKey(org.getId()) ? orgIdMap.get(org.getId()) : -1);
						 
						 if(org != null){
							 newOrgs.add(org);
							 
						 }
					 }
					 	
					 user.setOrganizations(newOrgs);
				 }
				 
				 DaoManager.getInstance().getUserDao(getCustomerIDFromSession()).addUser(user);
				 
				 userNameMap.put(entry.getKey(), user.getName());
			 }catch(Exception e){
				_logger.error("", e);
			 }
		 }
		 
		 return userNameMap;
		
	}
	
	/**
	 * Sorting ascending by creation time adds earlier tickets first. That way ticketIdMap already
	 * holds a problem ticket's new id when a later ticket linking to it comes up.
	 */
	private void importTickets(Set<Ticket> tickets, Map<Long, String> userNameMap){
		List<Ticket> ticketList = new ArrayList<Ticket>(tickets);
		Collections.sort(ticketList, new Comparator<Ticket>(){
			@Override
			public int compare(Ticket o1, Ticket o2) {
				return Long.compare(o1.getCreateTime(), o2.getCreateTime());
			}		
		});
		
		Map<Long, Long> ticketIdMap = new HashMap<Long, Long>();
		for(Ticket ticket : ticketList){
			long oldId = ticket.getID();
			
	        ticket.setCustomerID(getCustomerIDFromSession());
	        ticket.setID(-1);
	        
	        // The parsed creator's name holds the source user id, and userNameMap turns it into
	        // the saved user's name; the assignee below is handled the same way.
	        long creatorId = Long.parseLong(ticket.getCreator().getName());  
	        User creator = DaoManager.getInstance().getUserDao(getCustomerIDFromSession()).getUser(userNameMap.get(creatorId));
	        ticket.setCreator(creator);
	        
	        User assignee = ticket.getAssignTech();
	        if(assignee != null){
	        	long assigneeId = Long.parseLong(assignee.getName());  
	        	assignee = DaoManager.getInstance().getUserDao(getCustomerIDFromSession()).getUser(userNameMap.get(assigneeId));
	        	
	        	ticket.setAssignTech(assignee);
	        }
	        
	        // A link is kept only if the problem ticket was imported earlier in this run and can
	        // be read back; otherwise it is cleared to -1.
	        if(ticket.getLinkedProblemID() != -1 ){
	        	Long problemId = ticketIdMap.get(ticket.getLinkedProblemID());
	        	Ticket problem = problemId == null ? null : DaoManager.getInstance().getTicketDao(getCustomerIDFromSession()).getTicket(problemId, null);
	        	if(problem != null){
	        		ticket.setLinkedProblemID(problemId);
	        	}else{
	        		ticket.setLinkedProblemID(-1);
	        	}
	        }
	        
	        ticket = DaoManager.getInstance().getTicketDao(getCustomerIDFromSession()).addTicket(ticket, creator);
	        
	        long newId = ticket.getID();
	        
	        ticketIdMap.put(oldId, newId);
			
		}
	}

}
