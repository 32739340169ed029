/*
 * Presents a User to GXT-bound views as display strings. Many getters turn a null field into an
 * empty string, list fields are joined into one string, and the role code is mapped to a localized
 * label. compareTo hands ordering to User itself. setUser must be called first, since each getter
 * reads the wrapped user.
 */
package com.fentenia.web.client.data;

import com.common.client.data.UserEmail;
import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.Group;
import com.fentenia.data.Organization;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class ModelUser implements Serializable, BeanModelTag, Comparable {
	private User _user;

	public void setUser(User user) {
		_user = user;
	}

	public User getUser() {
		return _user;
	}

	public String getDisplayName() {
		return _user.getDisplayName() == null ? "" : _user.getDisplayName();
	}

	/**
	 * A display name that is blank after trimming is ignored. For example, display name "Help
	 * Desk" with login "hd" gives "Help Desk(hd)", with no space before the parenthesis.
	 */
	public String getName() {
		String name = _user.getDisplayName();

		if (name != null && name.trim().length() != 0) {
			return name + "(" + getUserName() + ")";
		}

		return getUserName();
	}

	public String getUserName() {
		return _user.getName();
	}

	/**
	 * A missing primary email and a primary email with no address both show as an empty string.
	 */
	public String getEmail() {
		return _user.getPrimaryEmail() != null
				&& _user.getPrimaryEmail().getEmail() != null ? _user
				.getPrimaryEmail().getEmail() : "";
	}

	/**
	 * Appends each address followed by a comma, then drops the final comma; two addresses A and B
	 * give "A,B". With no emails the result is an empty string.
	 */
	public String getEmails() {
		String ret = "";
		if (_user.getEmails() != null && _user.getEmails().size() > 0) {
			Iterator<UserEmail> itr = _user.getEmails().iterator();

			UserEmail email = null;
			while (itr.hasNext()) {
				email = itr.next();
				ret += email.getEmail() + ",";
			}
			ret = ret.substring(0, ret.length() - 1);
		}
		return ret;
	}

	public String getLanguage() {
		return _user.getLanguage();
	}

	public String getPhone() {
		return _user.getPhone() == null ? "" : _user.getPhone();
	}

	/**
	 * Role codes 0 to 3 map to the root, admin, technician and end-user labels; any other code
	 * shows the unknown label.
	 */
	public String getRole() {
		switch (_user.getRole()) {
		case 0: {
			return AppGlobal.getAppConstants().txtRoot();
		}
		case 1: {
			return AppGlobal.getAppConstants().txtAdmin();
		}
		case 2: {
			return AppGlobal.getAppConstants().labelTechnician();
		}
		case 3: {
			return AppGlobal.getAppConstants().txtEndUser();
		}
		}
		return AppGlobal.getAppConstants().unknown();
	}

	public boolean getValidated() {
		return _user.isValidated();
	}

	public String getRegisterDate() {
		if (_user.getRegisterDate() == null) {
			return "";
		}

		return AppGlobal.formatDate(_user.getRegisterDate(),
				AppGlobal.DateFormat.YMD);
	}

	/**
	 * Joins group names with a comma and a space, with none after the last; groups Sales and
	 * Support give "Sales, Support".
	 */
	public String getGroups() {
		List<Group> list = _user.getGroups();

		if (list == null || list.size() == 0) {
			return "";
		}

		String str = "";
		Group g = null;

		int total = list.size();

		for (int i = 0; i < total; i++) {
			g = list.get(i);
			str += g.getName();

			if (i < total - 1) {
				str += ", ";
			}
		}

		return str;
	}

	/**
	 * Uses the same joining as getGroups, over the user's organizations.
	 */
	public String getOrganizations() {
		List<Organization> list = _user.getOrganizations();

		if (list == null || list.size() == 0) {
			return "";
		}

		String str = "";
		Organization g = null;

		int total = list.size();

		for (int i = 0; i < total; i++) {
			g = list.get(i);
			str += g.getName();

			if (i < total - 1) {
				str += ", ";
			}
		}

		return str;
	}

	public String getAddress() {
		return _user.getAddress() == null ? "" : _user.getAddress();
	}

	public String getPostCode() {
		return _user.getPostCode() == null ? "" : _user.getPostCode();
	}

	public String getPostLocalCode() {
		return _user.getPostLocalCode() == null ? "" : _user
				.getPostLocalCode();
	}

	/**
	 * Joins the two postal parts with a hyphen; 100 and 0001 give "100-0001", while an empty local
	 * part leaves just the main code.
	 */
	public String getPostCode2() {
		String ret = getPostCode();
		if (getPostLocalCode().length() != 0) {
			ret += "-" + getPostLocalCode();
		}

		return ret;
	}

	public boolean getSuspended() {
		return _user.isSuspended();
	}
	
	/**
	 * Unlike the register date, a missing last login shows "-".
	 */
	public String getLastLogin() {
		if (_user.getLastLogin() == null) {
			return "-";
		}
		return AppGlobal.formatDate(_user.getLastLogin(),
				AppGlobal.DateFormat.YMD);

	}

	/**
	 * A null argument sorts this model after it. Any other argument is cast to ModelUser, and the
	 * wrapped users are compared with User.compareTo.
	 */
	public int compareTo(Object user) {
		if (user == null) {
			return 1;
		}
		return _user.compareTo(((ModelUser) user)._user);
	}

}
