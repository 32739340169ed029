/*
 * Serves FAQ listing, lookup, creation and deletion for the session user, with each call scoped to
 * that user's customer ID through DaoManager. Listing takes one of two paths. Without a
 * "condition" property it asks the FAQ DAO for a page. With one, it runs a Lucene keyword search
 * and reloads each hit through getFAQ. Both paths fill one FAQ list and return the total that
 * becomes the paging total. Role 3 users can read FAQs, but cannot add or delete them.
 */
package com.fentenia.web.server;

import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.fentenia.data.FAQ;
import com.fentenia.data.FAQSearchCondition;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.server.Indexer;
import com.fentenia.web.client.FAQService;
import com.fentenia.web.client.data.ModelFAQ;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopScoreDocCollector;

public class FAQServiceImpl extends RemoteServiceBase implements FAQService{

	@Override
	public PagingLoadResult<ModelFAQ> getFAQs(PagingLoadConfig config) {
		
		User user = getUser();
		if(user == null){return null;}
		
		List<ModelFAQ> models = new ArrayList<ModelFAQ>();

		int from = config.getOffset();
		int limit = config.getLimit();
		
		Map<String, String> params = new HashMap<String, String>();
		
		Map<String, Object> properties = config.getProperties();
		prop2params(params, properties);

		params.put("start", from + "");
		params.put("limit", limit + "");
		
		FAQSearchCondition condition = null;
		if(properties != null){
			condition = (FAQSearchCondition)properties.get("condition");
		}
		
		List<FAQ> faqs = new ArrayList<FAQ>();
	    long customerID = getCustomerID(user);
	    
	    // role 3 is the end user
	    if(user.getRole() == 3){
	    	params.put("enduser", "true");
	    }
	    
	    // Stays -1 only if the search path fails, and is then reported as the total.
	    int count = -1;
	    
	    if(condition == null){
	    	count = DaoManager.getInstance().getFAQDao(customerID).getFAQs(params, faqs, condition);
	    }else{
	    	count = searchFAQs(config, faqs, user, condition.getKeyword());
	    }
		
		
		if(faqs != null && faqs.size() > 0){
			
			 Iterator<FAQ> itr = faqs.iterator();
  	    	 while (itr.hasNext()) {
  	    		 FAQ faq = itr.next();
  	    		 ModelFAQ model = new ModelFAQ();
  	    		 model.setFAQ(faq);
  	    		 models.add(model);
  	    	 }
			
		}
		
		return new BasePagingLoadResult<ModelFAQ>(models, from, count);
	}
	
	/**
	 * Fills faqs with one page of keyword hits and returns the index's total hit count, or -1
	 * after logging any exception. topDocs(20, 10) yields ranks 21 to 30. Hits whose stored "id"
	 * getFAQ cannot load are dropped from the page but still counted in the total.
	 */
	private int searchFAQs(PagingLoadConfig config, List<FAQ> faqs, User user, String keyword){
		
		int from = config.getOffset();
		int limit = config.getLimit();
		
		IndexSearcher searcher = null;
		try{
			searcher = Indexer.getFaqIndexer().createSearcher();
			
			TopScoreDocCollector collector =  Indexer.FaqIndexer.search(searcher, user, keyword);
			ScoreDoc[] hits = collector.topDocs(from, limit).scoreDocs;
			
			for (ScoreDoc hit : hits) {
				Document doc = searcher.doc(hit.doc);
				
				long id = Long.parseLong(doc.get("id"));
				
				FAQ faq = getFAQ(id);
				if(faq != null)
					faqs.add(faq);
			}
			
		
			return collector.getTotalHits();
		}catch(IOException e){
			_logger.error("lucene search io", e);
		}catch(Exception e){
			_logger.error("lucene search", e);
		}finally{
			if(searcher != null){
				try {
					searcher.close();
				} catch (IOException e) {
					_logger.error("", e);
				}
			}
		}
		
		return -1;
	}

	@Override
	public FAQ addFAQ(FAQ faq) {
		if(faq == null){
			return null;
		}	

		User user = getUser();
		// End users (role 3) are refused here, as in deleteFAQ.
		if(user == null || user.getRole() == 3){return null;}
		
		long customerID = getCustomerID(user);
		return DaoManager.getInstance().getFAQDao(customerID).addFAQ(faq);
	}

	@Override
	public String deleteFAQ(long id) {
		
		User user = getUser();
		if(user == null || user.getRole() == 3){
			return "failed";
		}
		
		long customerID = getCustomerID(user);
		if(DaoManager.getInstance().getFAQDao(customerID).deleteFAQ(id))
			return "succeed";
		return "failed";
	}

	@Override
	public FAQ getFAQ(long id) {
		User user = getUser();
		if(user == null){return null;}
		
		long customerID = getCustomerID(user);
		return DaoManager.getInstance().getFAQDao(customerID).getFAQ(id);
	}
	
	

}
