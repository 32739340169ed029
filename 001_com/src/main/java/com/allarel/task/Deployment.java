package com.allarel.task;

import java.io.Serializable;

/**
 * A deployment of tasks to a customer's computers (deployment_t).
 */
public class Deployment implements Serializable {
	private static final long serialVersionUID = 1L;

	private int status;

	public Deployment() {
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
