/*
 * Asynchronous form of TaskService; addDeploy's "succeed" or "failed" reaches the callback.
 */
package com.allarel.web.client;

import com.allarel.task.Deployment;
import com.google.gwt.user.client.rpc.AsyncCallback;

public interface TaskServiceAsync {
	void addDeploy(Deployment deployment, AsyncCallback<String> callback);
}
