package com.allarel.web.client;

import com.allarel.task.Deployment;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/**
 * The deployments of the signed-in user's customer, served at desktop/task.
 */
@RemoteServiceRelativePath("task")
public interface TaskService extends RemoteService {

	/** Stores a new deployment; "succeed", or "failed" when it is not stored or nobody is signed in. */
	String addDeploy(Deployment deployment);
}
