// Stand-in for DFC: a workflow, a row of dm_workflow. Its operations are not served by the stand-in yet.
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DfWorkflow extends DfSysObject implements IDfWorkflow {

	DfWorkflow(DfSession session, String type, ResultSet row) throws SQLException {
		super(session, type, row);
	}

	public int getRuntimeState() throws DfException {
		return getInt("r_runtime_state");
	}

	public void haltAll() throws DfException {
		throw new DfException("haltAll is not served by the DFC stand-in yet");
	}

	public void resumeAll() throws DfException {
		throw new DfException("resumeAll is not served by the DFC stand-in yet");
	}

	public void restartAll() throws DfException {
		throw new DfException("restartAll is not served by the DFC stand-in yet");
	}

	public void abort() throws DfException {
		throw new DfException("abort is not served by the DFC stand-in yet");
	}

	public void destroy() throws DfException {
		throw new DfException("destroy is not served by the DFC stand-in yet");
	}
}
