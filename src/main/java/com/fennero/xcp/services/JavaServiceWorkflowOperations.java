/*
 * Exposes workflow and workitem actions as module methods that each take a WorkflowBean carrying
 * the target ids. Every method follows the same path: borrow a session from the module, load the
 * object by id, hand it to WorkflowUtil or WorkitemUtil for the state change, then release the
 * session in a finally block. Workflow actions read getWorkflowId, workitem actions read
 * getWorkitemId, and delegate and repeat also read user names from the bean.
 */
package com.fennero.xcp.services;

import com.documentum.fc.client.DfSingleDocbaseModule;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfWorkflow;
import com.documentum.fc.client.IDfWorkitem;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfList;
import com.documentum.fc.common.IDfList;

public class JavaServiceWorkflowOperations extends DfSingleDocbaseModule {

	/**
	 * Holds the session fetched by the most recent call; every method overwrites it at entry and
	 * releases it before returning.
	 */
	public IDfSession aSession = null;

	public void haltWorkflow(WorkflowBean workflowBean) throws DfException {
		// The session is obtained before the try block, so if getSession throws there is nothing
		// to release.
		aSession = getSession();
		try {
			// The cast throws ClassCastException if the id names an object that is not a workflow.
			IDfWorkflow workflow = (IDfWorkflow) aSession.getObject(new DfId(workflowBean.getWorkflowId()));
			WorkflowUtil.halt(workflow);
		} finally {
			// Releasing in finally returns the session to the module even when the lookup or the
			// workflow operation throws DfException.
			releaseSession(aSession);
		}
	}

	public void abortDestroyWorkflow(WorkflowBean workflowBean) throws DfException {
		aSession = getSession();
		try {
			IDfWorkflow workflow = (IDfWorkflow) aSession.getObject(new DfId(workflowBean.getWorkflowId()));
			WorkflowUtil.abortDestroy(workflow);
		} finally {
			releaseSession(aSession);
		}
	}

	public void abortWorkflow(WorkflowBean workflowBean) throws DfException {
		aSession = getSession();
		try {
			IDfWorkflow workflow = (IDfWorkflow) aSession.getObject(new DfId(workflowBean.getWorkflowId()));
			WorkflowUtil.abort(workflow);
		} finally {
			releaseSession(aSession);
		}
	}

	public void restartWorkflow(WorkflowBean workflowBean) throws DfException {
		aSession = getSession();
		try {
			IDfWorkflow workflow = (IDfWorkflow) aSession.getObject(new DfId(workflowBean.getWorkflowId()));
			WorkflowUtil.restart(workflow);
		} finally {
			releaseSession(aSession);
		}
	}

	public void resumeWorkflow(WorkflowBean workflowBean) throws DfException {
		aSession = getSession();
		try {
			IDfWorkflow workflow = (IDfWorkflow) aSession.getObject(new DfId(workflowBean.getWorkflowId()));
			WorkflowUtil.resume(workflow);
		} finally {
			releaseSession(aSession);
		}
	}

	public void acquireWorkitem(WorkflowBean workflowBean) throws DfException {
		aSession = getSession();
		try {
			IDfWorkitem workitem = (IDfWorkitem) aSession.getObject(new DfId(workflowBean.getWorkitemId()));
			// WorkitemUtil.acquire calls acquire only when the workitem is dormant; in any other
			// state it only logs.
			WorkitemUtil.acquire(workitem);
		} finally {
			releaseSession(aSession);
		}
	}

	public void completeWorkitem(WorkflowBean workflowBean) throws DfException {
		aSession = getSession();
		try {
			IDfWorkitem workitem = (IDfWorkitem) aSession.getObject(new DfId(workflowBean.getWorkitemId()));
			// WorkitemUtil.complete does nothing to a finished workitem and acquires an unacquired
			// one before completing it.
			WorkitemUtil.complete(workitem);
		} finally {
			releaseSession(aSession);
		}
	}

	public void delegateWorkitem(WorkflowBean workflowBean) throws DfException {
		aSession = getSession();
		try {
			IDfWorkitem workitem = (IDfWorkitem) aSession.getObject(new DfId(workflowBean.getWorkitemId()));
			// The bean's user is passed through as given; delegation happens only when the
			// workitem reports itself delegatable.
			WorkitemUtil.delegate(workitem, workflowBean.getUser());
		} finally {
			releaseSession(aSession);
		}
	}

	public void pauseWorkitem(WorkflowBean workflowBean) throws DfException {
		aSession = getSession();
		try {
			IDfWorkitem workitem = (IDfWorkitem) aSession.getObject(new DfId(workflowBean.getWorkitemId()));
			// Pausing acts only on a dormant workitem, and resuming only on a paused one.
			WorkitemUtil.pause(workitem);
		} finally {
			releaseSession(aSession);
		}
	}

	public void resumeWorkitem(WorkflowBean workflowBean) throws DfException {
		aSession = getSession();
		try {
			IDfWorkitem workitem = (IDfWorkitem) aSession.getObject(new DfId(workflowBean.getWorkitemId()));
			WorkitemUtil.resume(workitem);
		} finally {
			releaseSession(aSession);
		}
	}

	/**
	 * Repeats the workitem for the users given in the bean.
	 *
	 */
	public void repeatWorkitem(WorkflowBean workflowBean) throws DfException {
		aSession = getSession();

		try {
			// Initial capacity is one because the bean's getUsersToRepeat value is appended as a
			// single element.
			IDfList usersToRepeat = new DfList(1);
			IDfWorkitem workitem = (IDfWorkitem) aSession.getObject(new DfId(workflowBean.getWorkitemId()));

			usersToRepeat.append(workflowBean.getUsersToRepeat());
			WorkitemUtil.repeat(workitem, usersToRepeat);
		} finally {
			releaseSession(aSession);
		}
	}
}
