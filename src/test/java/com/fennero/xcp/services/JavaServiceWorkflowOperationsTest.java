/*
 * Calls each workflow and workitem operation of JavaServiceWorkflowOperations with a WorkflowBean
 * that carries only the id it needs, then reads the object back from the session and checks its
 * r_runtime_state, holder or performer. Before each test a new session loads example.sql and is
 * handed to the same operations instance through setSession, before any operation runs. Workitem
 * states are checked as numbers: the tests expect 1 after acquiring, 2 after completing, 3 after
 * pausing and 0 for a dormant workitem. Workflow states are checked with IDfWorkflow's constants,
 * except abort, which expects 4.
 */
package com.fennero.xcp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.documentum.fc.client.DfSession;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.client.IDfWorkflow;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The service's operations, as the host calls them, on the README's sample
 * docbase: workflow ...101 running with dormant workitems ...201 (delegatable)
 * and ...202, workflow ...102 halted with paused workitem ...203.
 */
public class JavaServiceWorkflowOperationsTest {

	/**
	 * Ids of the rows that example.sql loads, as described in the class comment.
	 */
	private static final String RUNNING_WORKFLOW = "4d00000180000101";

	private static final String HALTED_WORKFLOW = "4d00000180000102";

	private static final String DELEGATABLE_WORKITEM = "4a00000180000201";

	private static final String DORMANT_WORKITEM = "4a00000180000202";

	private static final String PAUSED_WORKITEM = "4a00000180000203";

	private IDfSession session;

	/**
	 * JUnit 4 builds a new test instance for each test, so this instance only ever holds that
	 * test's session.
	 */
	private final JavaServiceWorkflowOperations operations = new JavaServiceWorkflowOperations();

	@Before
	public void openSampleDocbase() throws DfException {
		session = new DfSession(null, "dmadmin");
		// A plain path, unlike the classpath: scripts of the other tests, so it is resolved
		// against the working directory.
		DQLHelper.execQueryQuiet(session, "RUNSCRIPT FROM 'example.sql'");
		operations.setSession(session);
	}

	/**
	 * Only the workflow id is set, which is all that the workflow operations are given here.
	 */
	private static WorkflowBean workflow(String workflowId) {
		WorkflowBean workflowBean = new WorkflowBean();
		workflowBean.setWorkflowId(workflowId);
		return workflowBean;
	}

	private static WorkflowBean workitem(String workitemId) {
		WorkflowBean workflowBean = new WorkflowBean();
		workflowBean.setWorkitemId(workitemId);
		return workflowBean;
	}

	/**
	 * Reads the object again from the docbase, so the checks see the stored state after the
	 * operation.
	 */
	private IDfTypedObject object(String id) throws DfException {
		return session.getObject(new DfId(id));
	}

	private int state(String id) throws DfException {
		return object(id).getInt("r_runtime_state");
	}

	@Test
	public void haltWorkflowHaltsARunningWorkflow() throws Exception {
		operations.haltWorkflow(workflow(RUNNING_WORKFLOW));
		assertEquals(IDfWorkflow.DF_WF_STATE_HALTED, state(RUNNING_WORKFLOW));
	}

	@Test
	public void resumeWorkflowRunsAHaltedWorkflow() throws Exception {
		operations.resumeWorkflow(workflow(HALTED_WORKFLOW));
		assertEquals(IDfWorkflow.DF_WF_STATE_RUNNING, state(HALTED_WORKFLOW));
	}

	@Test
	public void restartWorkflowRunsAHaltedWorkflowWithItsWorkitemsDormant() throws Exception {
		// Gives the paused workitem a holder first, so the test can check that restart clears it.
		DQLHelper.execQueryQuiet(session, "UPDATE dmi_workitem SET a_held_by = 'carol' WHERE r_object_id = '" + PAUSED_WORKITEM + "'");
		operations.restartWorkflow(workflow(HALTED_WORKFLOW));
		assertEquals(IDfWorkflow.DF_WF_STATE_RUNNING, state(HALTED_WORKFLOW));
		assertEquals(0, state(PAUSED_WORKITEM));
		// After restart the holder is expected to be the empty string, not null.
		assertEquals("", object(PAUSED_WORKITEM).getString("a_held_by"));
	}

	@Test
	public void abortWorkflowTerminatesIt() throws Exception {
		operations.abortWorkflow(workflow(RUNNING_WORKFLOW));
		assertEquals(4, state(RUNNING_WORKFLOW));
	}

	@Test
	public void abortDestroyWorkflowRemovesItAndItsWorkitems() throws Exception {
		operations.abortDestroyWorkflow(workflow(RUNNING_WORKFLOW));
		// Only the running workflow is removed; the halted one must remain.
		assertFalse(WorkflowUtil.isWorkflowExists(session, new DfId(RUNNING_WORKFLOW)));
		assertTrue(WorkflowUtil.isWorkflowExists(session, new DfId(HALTED_WORKFLOW)));
		// None of the removed workflow's workitems may remain either.
		assertFalse(DQLHelper.doesRecordExists(session, "SELECT r_object_id FROM dmi_workitem WHERE r_workflow_id = '" + RUNNING_WORKFLOW + "'"));
	}

	@Test
	public void acquireWorkitemHoldsItForTheSessionUser() throws Exception {
		operations.acquireWorkitem(workitem(DORMANT_WORKITEM));
		assertEquals(1, state(DORMANT_WORKITEM));
		// The holder is the user the session was opened as.
		assertEquals("dmadmin", object(DORMANT_WORKITEM).getString("a_held_by"));
	}

	@Test
	public void completeWorkitemAcquiresADormantWorkitemAndFinishesIt() throws Exception {
		// A dormant workitem is acquired first, so it ends finished (2) and held by dmadmin.
		operations.completeWorkitem(workitem(DORMANT_WORKITEM));
		assertEquals(2, state(DORMANT_WORKITEM));
		assertEquals("dmadmin", object(DORMANT_WORKITEM).getString("a_held_by"));
	}

	@Test
	public void delegateWorkitemHandsItToTheUser() throws Exception {
		WorkflowBean workflowBean = workitem(DELEGATABLE_WORKITEM);
		// The bean's user names whom the workitem is delegated to.
		workflowBean.setUser("dave");
		operations.delegateWorkitem(workflowBean);
		assertEquals("dave", object(DELEGATABLE_WORKITEM).getString("r_performer_name"));
	}

	@Test
	public void pauseWorkitemPausesADormantWorkitem() throws Exception {
		operations.pauseWorkitem(workitem(DORMANT_WORKITEM));
		assertEquals(3, state(DORMANT_WORKITEM));
	}

	@Test
	public void resumeWorkitemMakesAPausedWorkitemDormant() throws Exception {
		operations.resumeWorkitem(workitem(PAUSED_WORKITEM));
		assertEquals(0, state(PAUSED_WORKITEM));
	}

	@Test
	public void repeatWorkitemAddsADormantWorkitemOfTheSameActivityForTheUser() throws Exception {
		WorkflowBean workflowBean = workitem(DORMANT_WORKITEM);
		// The bean's usersToRepeat names the performer of the new workitem.
		workflowBean.setUsersToRepeat("erin");
		operations.repeatWorkitem(workflowBean);
		List<Map<String, ? extends Object>> repeated = DQLHelper.readQueryAsListOfMaps(session,
				"SELECT r_workflow_id, r_act_def_id, r_runtime_state FROM dmi_workitem WHERE r_performer_name = 'erin'");
		// Exactly one workitem is expected for erin, on the same workflow and activity as the
		// original, and dormant.
		assertEquals(1, repeated.size());
		assertEquals(RUNNING_WORKFLOW, repeated.get(0).get("r_workflow_id").toString());
		assertEquals("4c00000180000302", repeated.get(0).get("r_act_def_id").toString());
		assertEquals(0, repeated.get(0).get("r_runtime_state"));
	}

	@Test
	public void workitemOperationsLeaveAWorkitemOutsideTheirStartingStateAsItIs() throws Exception {
		// Forces the delegatable workitem into state 2, so that completing it again has to leave
		// it alone.
		DQLHelper.execQueryQuiet(session, "UPDATE dmi_workitem SET r_runtime_state = 2 WHERE r_object_id = '" + DELEGATABLE_WORKITEM + "'");
		operations.completeWorkitem(workitem(DELEGATABLE_WORKITEM));
		assertEquals(2, state(DELEGATABLE_WORKITEM));

		// Acquiring a paused workitem does nothing, so it stays paused with no holder.
		operations.acquireWorkitem(workitem(PAUSED_WORKITEM));
		operations.pauseWorkitem(workitem(PAUSED_WORKITEM));
		assertEquals(3, state(PAUSED_WORKITEM));
		assertEquals("", object(PAUSED_WORKITEM).getString("a_held_by"));

		// Resuming a dormant workitem is a no-op; delegating one that is not delegatable keeps its
		// performer, bob.
		operations.resumeWorkitem(workitem(DORMANT_WORKITEM));
		WorkflowBean notDelegatable = workitem(DORMANT_WORKITEM);
		notDelegatable.setUser("dave");
		operations.delegateWorkitem(notDelegatable);
		assertEquals(0, state(DORMANT_WORKITEM));
		assertEquals("bob", object(DORMANT_WORKITEM).getString("r_performer_name"));
	}

	@Test
	public void isRunningAndIsHaltedFollowTheWorkflowState() throws Exception {
		// The cast works because getObject returns a workflow object for a dm_workflow row.
		IDfWorkflow running = (IDfWorkflow) object(RUNNING_WORKFLOW);
		IDfWorkflow halted = (IDfWorkflow) object(HALTED_WORKFLOW);
		assertTrue(WorkflowUtil.isRunning(running));
		assertFalse(WorkflowUtil.isHalted(running));
		assertFalse(WorkflowUtil.isRunning(halted));
		assertTrue(WorkflowUtil.isHalted(halted));
	}

	@Test
	public void anIdThatNoObjectHoldsEndsInADfExceptionAndEachCallReleasesItsSession() throws Exception {
		try {
			// No object holds this id, so the call must fail with the docbase's message.
			operations.haltWorkflow(workflow("4d00000180000199"));
			fail();
		} catch (DfException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("No object in the docbase has the id"));
		}
		// After the failure, later calls on the same instance still work, and the workflow ends up
		// running again.
		operations.haltWorkflow(workflow(RUNNING_WORKFLOW));
		operations.resumeWorkflow(workflow(RUNNING_WORKFLOW));
		assertEquals(IDfWorkflow.DF_WF_STATE_RUNNING, state(RUNNING_WORKFLOW));
	}
}
