/*
 * Creates one client proxy per RPC service on first request and caches it, so all screens share
 * the same TaskServiceAsync and InventoryServiceAsync. Plain null checks are enough because GWT
 * client code runs on one thread.
 */
package com.allarel.web.client;

import com.google.gwt.core.client.GWT;

/**
 * The desktop's RPC services, each made once.
 */
public class ServiceProvider {
	private static ServiceProvider instance;

	private TaskServiceAsync taskService;
	private InventoryServiceAsync inventoryService;

	public static ServiceProvider getInstance() {
		if (instance == null) {
			instance = new ServiceProvider();
		}
		return instance;
	}

	public TaskServiceAsync getTaskService() {
		if (taskService == null) {
			taskService = GWT.create(TaskService.class);
		}
		return taskService;
	}

	public InventoryServiceAsync getInventoryService() {
		if (inventoryService == null) {
			inventoryService = GWT.create(InventoryService.class);
		}
		return inventoryService;
	}
}
