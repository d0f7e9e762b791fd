// Stand-in for DFC: a workitem, a row of dmi_workitem; its operations move its r_runtime_state.
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfList;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class DfWorkitem extends DfSysObject implements IDfWorkitem {

	DfWorkitem(DfSession session, String type, ResultSet row) throws SQLException {
		super(session, type, row);
	}

	public int getRuntimeState() throws DfException {
		return getInt("r_runtime_state");
	}

	public boolean isDelegatable() throws DfException {
		return getBoolean("delegatable");
	}

	/** Takes a dormant workitem, held from now on by the session's user. */
	public void acquire() throws DfException {
		requireState("acquire", "dormant", DF_WI_STATE_DORMANT);
		setInt("r_runtime_state", DF_WI_STATE_ACQUIRED);
		setString("a_held_by", session.user);
	}

	public void complete() throws DfException {
		requireState("complete", "acquired", DF_WI_STATE_ACQUIRED);
		setInt("r_runtime_state", DF_WI_STATE_FINISHED);
	}

	public void pause() throws DfException {
		requireState("pause", "dormant", DF_WI_STATE_DORMANT);
		setInt("r_runtime_state", DF_WI_STATE_PAUSED);
	}

	public void resume() throws DfException {
		requireState("resume", "paused", DF_WI_STATE_PAUSED);
		setInt("r_runtime_state", DF_WI_STATE_DORMANT);
	}

	public void delegateTask(String user) throws DfException {
		requireState("delegateTask", "dormant or acquired", DF_WI_STATE_DORMANT, DF_WI_STATE_ACQUIRED);
		setString("r_performer_name", user);
	}

	/** Adds, for each name in the list, a dormant workitem of the same workflow and activity performed by that name. */
	public void repeat(IDfList users) throws DfException {
		requireState("repeat", "dormant, acquired or paused", DF_WI_STATE_DORMANT, DF_WI_STATE_ACQUIRED, DF_WI_STATE_PAUSED);
		for (Object user : (List<?>) users) {
			session.update("INSERT INTO dmi_workitem (r_object_id, r_workflow_id, r_act_def_id, r_performer_name, r_runtime_state)"
					+ " VALUES (?, ?, ?, ?, ?)", String.format("4a%014x", ThreadLocalRandom.current().nextLong() >>> 8),
					getId("r_workflow_id").getId(), getId("r_act_def_id").getId(), user, DF_WI_STATE_DORMANT);
		}
	}
}
