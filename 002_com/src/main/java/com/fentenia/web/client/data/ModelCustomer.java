package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.Customer;
import com.fentenia.web.client.AppGlobal;

import java.io.Serializable;

public class ModelCustomer implements Serializable, BeanModelTag {

	private Customer _customer;
	
	public ModelCustomer(){
		
	}
	
	public void setCustomer(Customer customer){
		_customer = customer;
	}
	
	public Customer getCustomer(){
		return _customer;
	}
	
	public long getId(){
		return _customer.getId();
	}
	
	public String getName(){
		return _customer.getName();
	}
	
	public String getCreateDate(){
		return _customer.getCreateTime()==null ? "" : AppGlobal.formatDate(_customer.getCreateTime(), AppGlobal.DateFormat.YMD_HMS);
	}
	
	public int getNumUsers(){
		return _customer.getNumUsers();
	}
	
	public int getNumTickets(){
		return _customer.getNumTickets();
	}
	
	public String getSiteAddress(){
		return _customer.getUrlTail();
	}
	
	public boolean getValidated(){
		return _customer.validated();
	}
	
	public String getTimezone(){
		return "";
	}
	
	
	public String getStatus(){
		switch (_customer.getStatus()){
		case 0:
			return AppGlobal.getAppConstants().statusUnverified();
		case 1:
			return AppGlobal.getAppConstants().statusNormal();
		case 2:
			return AppGlobal.getAppConstants().statusSuspended();
		default:
			return AppGlobal.getAppConstants().unknown();
		}
	}
	
	public long getUsedStorage(){
		return _customer.getUsedStorage();
	}
	
	public short getEdition(){
		return _customer.getEdition();
	}
}
