package com.fentenia.web.client.data;

import com.common.client.data.UserEmail;
import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.Group;
import com.fentenia.data.Organization;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;

import java.io.Serializable;
import java.util.List;

public class ModelUser implements Serializable, BeanModelTag {

	private User _user;
	
	public ModelUser(){
		
	}
	
	public void setUser(User user){
		_user = user;
	}
	
	public User getUser(){
		return _user;
	}
	
	
	public String getDisplayName(){
		return _user.getDisplayName()==null ? "" : _user.getDisplayName();
	}
	
	public String getName(){
		String temp = _user.getDisplayName();
		
		return temp==null ? getUserName() : temp + "(" + getUserName() + ")";
	}
	
	public String getUserName(){
		return _user.getName();
	}
	
	public String getEmail(){
		return _user.getPrimaryEmail()!=null && _user.getPrimaryEmail().getEmail()!=null ? _user.getPrimaryEmail().getEmail() : "";
	}
	
	public String getEmails(){
		String temp = "";
		if (_user.getEmails()!=null && _user.getEmails().size()>0){
			for (UserEmail ue : _user.getEmails()){
				temp += ue.getEmail() + ",";
			}
			temp = temp.substring(0, temp.length()-1);
		}
		return temp;
	}
	
	public String getPhone(){
		return _user.getPhone()==null ? "" : _user.getPhone();
	}
	
	public String getRole(){
		switch (_user.getRole()){
		case 0:
			return AppGlobal.getAppConstants().txtRoot();
		case 1:
			return AppGlobal.getAppConstants().txtAdmin();
		case 2:
			return AppGlobal.getAppConstants().labelTechnician();
		case 3:
			return AppGlobal.getAppConstants().txtEndUser();
		default:
			return AppGlobal.getAppConstants().unknown();
		}
	}
	
	public boolean getValidated(){
		return _user.isValidated();
	}
	
	
	public String getRegisterDate(){
		return _user.getRegisterDate()==null ? "" : AppGlobal.formatDate(_user.getRegisterDate(), AppGlobal.DateFormat.YMD);
	}
	
	
	public String getGroups(){
		List<Group> groups = _user.getGroups();
		if (groups==null || groups.size()==0)
			return "";
		
		String temp = "";
		int len = groups.size();
		for (int i=0; i<len; i++){
			temp += groups.get(i).getName();
			if (i<len-1)
				temp += ", ";
		}
		return temp;
	}
	
	
	public String getOrganizations(){
		List<Organization> orgs = _user.getOrganizations();
		if (orgs==null || orgs.size()==0)
			return "";
		String temp = "";
		int len = orgs.size();
		for (int i=0; i<len; i++){
			temp += orgs.get(i).getName();
			if (i<len-1)
				temp += ", ";
		}
		return temp;
	}
	
	
	public String getAddress(){
		return _user.getAddress()==null ? "" : _user.getAddress();
	}
	
	public String getPostCode(){
		return _user.getPostCode()==null ? "" : _user.getPostCode();
	}
	public String getPostLocalCode(){
		return _user.getPostLocalCode()==null ? "" : _user.getPostLocalCode();
	}
	public String getPostCode2(){
		String code = getPostCode();
		if (getPostLocalCode()!=null)
			code += "-" + getPostLocalCode();
		return code;
	}
	
	public boolean getSuspended(){
		return _user.isSuspended();
	}
	
	public String getLastLogin(){
		return _user.getLastLogin()==null ? "-" : AppGlobal.formatDate(_user.getLastLogin(), AppGlobal.DateFormat.YMD);
	}
}
