/*
 * Checks WorkflowUtil.isWorkflowExists on a new session into which a single dm_workflow row is
 * inserted with plain DQL: the inserted id is found, and an id that no row holds is not.
 */
package com.fennero.xcp.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.documentum.fc.client.DfSession;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfId;

import org.junit.Test;

public class WorkflowUtilTest {

	@Test
	public void isWorkflowExistsFindsOnlyAWorkflowTheDocbaseHolds() throws Exception {
		IDfSession session = new DfSession(null, "dmadmin");
		DQLHelper.execQueryQuiet(session,
				"INSERT INTO dm_workflow (r_object_id, object_name, r_runtime_state) VALUES ('4d00000180000101', 'review', 1)");

		assertTrue(WorkflowUtil.isWorkflowExists(session, new DfId("4d00000180000101")));
		assertFalse(WorkflowUtil.isWorkflowExists(session, new DfId("4d00000180000102")));
	}
}
