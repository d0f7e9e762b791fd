// Stand-in for DFC: a workflow, with the states of its r_runtime_state.
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

public interface IDfWorkflow extends IDfTypedObject {

	int DF_WF_STATE_RUNNING = 1;
	int DF_WF_STATE_HALTED = 3;

	int getRuntimeState() throws DfException;

	void haltAll() throws DfException;

	void resumeAll() throws DfException;

	void restartAll() throws DfException;

	void abort() throws DfException;

	void destroy() throws DfException;
}
