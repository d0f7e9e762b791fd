// Stand-in for DFC: a workitem of a workflow, with the states of its r_runtime_state.
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfList;

public interface IDfWorkitem extends IDfTypedObject {

	int DF_WI_STATE_DORMANT = 0;
	int DF_WI_STATE_ACQUIRED = 1;
	int DF_WI_STATE_FINISHED = 2;
	int DF_WI_STATE_PAUSED = 3;

	int getRuntimeState() throws DfException;

	void acquire() throws DfException;

	void complete() throws DfException;

	void pause() throws DfException;

	void resume() throws DfException;

	boolean isDelegatable() throws DfException;

	void delegateTask(String user) throws DfException;

	void repeat(IDfList users) throws DfException;
}
