/*
 * Stores a deployment for the logged-in user's customer and reports "succeed" or "failed"; a
 * missing user or an SQLException gives "failed", the latter after logging.
 */
package com.allarel.web.server;

import com.allarel.server.DaoManager;
import com.allarel.task.Deployment;
import com.allarel.web.client.TaskService;
import com.fentenia.data.User;
import com.fentenia.web.server.RemoteServiceBase;

import java.sql.SQLException;

public class TaskServiceImpl extends RemoteServiceBase implements TaskService {
	private static final long serialVersionUID = 1L;

	public String addDeploy(Deployment deployment) {
		User user = getUser();
		if (user == null) {
			return "failed";
		}
		try {
			DaoManager.getInstance().getTaskDao(getCustomerID(user)).addDeploy(deployment);
			return "succeed";
		} catch (SQLException e) {
			_logger.error("addDeploy", e);
			return "failed";
		}
	}
}
