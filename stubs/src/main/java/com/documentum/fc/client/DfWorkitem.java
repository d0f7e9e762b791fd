// Stand-in for DFC: a workitem, a row of dmi_workitem. Its operations are not served by the stand-in yet.
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfList;

import java.sql.ResultSet;
import java.sql.SQLException;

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

	public void acquire() throws DfException {
		throw new DfException("acquire is not served by the DFC stand-in yet");
	}

	public void complete() throws DfException {
		throw new DfException("complete is not served by the DFC stand-in yet");
	}

	public void pause() throws DfException {
		throw new DfException("pause is not served by the DFC stand-in yet");
	}

	public void resume() throws DfException {
		throw new DfException("resume is not served by the DFC stand-in yet");
	}

	public void delegateTask(String user) throws DfException {
		throw new DfException("delegateTask is not served by the DFC stand-in yet");
	}

	public void repeat(IDfList users) throws DfException {
		throw new DfException("repeat is not served by the DFC stand-in yet");
	}
}
