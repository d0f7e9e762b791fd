/*
 * Carries four strings as plain get/set properties with no checks or defaults, so each stays null
 * until its setter is called.
 */
package com.fennero.xcp.services;

/**
 * The input of every operation of {@link JavaServiceWorkflowOperations}.
 */
public class WorkflowBean {

	private String workflowId;

	private String workitemId;

	private String user;

	/**
	 * Held as one string; nothing here splits it into separate names or checks its format.
	 */
	private String usersToRepeat;

	public String getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(String workflowId) {
		this.workflowId = workflowId;
	}

	public String getWorkitemId() {
		return workitemId;
	}

	public void setWorkitemId(String workitemId) {
		this.workitemId = workitemId;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUsersToRepeat() {
		return usersToRepeat;
	}

	public void setUsersToRepeat(String usersToRepeat) {
		this.usersToRepeat = usersToRepeat;
	}
}
