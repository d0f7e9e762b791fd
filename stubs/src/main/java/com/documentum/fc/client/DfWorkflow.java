// Stand-in for DFC: a workflow, a row of dm_workflow; its operations move its r_runtime_state.
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DfWorkflow extends DfSysObject implements IDfWorkflow {

	/**
	 * DFC's IDfWorkflow declares dormant, finished and terminated as public constants. This stub
	 * keeps them private to this class.
	 */
	private static final int DORMANT = 0;

	private static final int FINISHED = 2;

	private static final int TERMINATED = 4;

	DfWorkflow(DfSession session, String type, ResultSet row) throws SQLException {
		super(session, type, row);
	}

	public int getRuntimeState() throws DfException {
		return getInt("r_runtime_state");
	}

	public void haltAll() throws DfException {
		requireState("haltAll", "running", DF_WF_STATE_RUNNING);
		setInt("r_runtime_state", DF_WF_STATE_HALTED);
	}

	public void resumeAll() throws DfException {
		requireState("resumeAll", "halted", DF_WF_STATE_HALTED);
		setInt("r_runtime_state", DF_WF_STATE_RUNNING);
	}

	/** Runs a halted workflow again, its unfinished workitems back to dormant and held by nobody. */
	public void restartAll() throws DfException {
		requireState("restartAll", "halted", DF_WF_STATE_HALTED);
		session.update("UPDATE dmi_workitem SET r_runtime_state = ?, a_held_by = NULL WHERE r_workflow_id = ? AND r_runtime_state <> ?",
				IDfWorkitem.DF_WI_STATE_DORMANT, getObjectId().getId(), IDfWorkitem.DF_WI_STATE_FINISHED);
		setInt("r_runtime_state", DF_WF_STATE_RUNNING);
	}

	public void abort() throws DfException {
		requireState("abort", "dormant, running or halted", DORMANT, DF_WF_STATE_RUNNING, DF_WF_STATE_HALTED);
		setInt("r_runtime_state", TERMINATED);
	}

	/** Deletes a terminated or finished workflow and its workitems. */
	public void destroy() throws DfException {
		requireState("destroy", "terminated or finished", TERMINATED, FINISHED);
		session.update("DELETE FROM dmi_workitem WHERE r_workflow_id = ?", getObjectId().getId());
		session.update("DELETE FROM dm_workflow WHERE r_object_id = ?", getObjectId().getId());
	}
}
