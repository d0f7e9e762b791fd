/*
 * Static helpers that check and change the state of a Documentum workflow. State checks compare
 * getRuntimeState with the IDfWorkflow state constants. The existence check builds a DQL query
 * from a template with MessageFormat and runs it through DQLHelper. The halt, abort, destroy,
 * resume and restart actions assert a non-null workflow, call the matching IDfWorkflow method and
 * log around it. Id strings are validated against IDFID_REGEX.
 */
package com.fennero.xcp.services;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfWorkflow;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;

import java.text.MessageFormat;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class WorkflowUtil {
	
	static Logger log = Logger.getLogger(WorkflowUtil.class);
	
	/**
	 * MessageFormat turns each doubled quote into one literal quote, so {0}, {1} and {2} end up
	 * inside single-quoted DQL strings, and {2} matches either the performer or the holder.
	 */
	public final static String QUERY_GET_CURRENT_USER_WORKITEM_IN_WORKFLOW_OF_ACTIVITY =
	"SELECT r_object_id FROM dmi_workitem WHERE r_workflow_id=''{0}'' AND r_act_def_id=''{1}'' AND (r_performer_name=''{2}'' OR a_held_by=''{2}'')";
	
	
	/**
	 * Formatting with an id such as abc yields SELECT r_object_id from dm_workflow WHERE
	 * r_object_id='abc'.
	 */
	public final static String QUERY_CHECK_WORKFLOW_EXISTS =
	"SELECT r_object_id from dm_workflow WHERE r_object_id=''{0}''";

	
	public final static String MSG_CURRENT_USER_WORKITEM_NOT_FOUND =
		"MSG_CURRENT_USER_WORKITEM_NOT_FOUND";
		
	/**
	 * Regex pattern to check a valid IDfId 
	 */
	public final static String IDFID_REGEX = "[a-f0-9]{16}";
	
	/**
	 * Returns true only for the running state; halted, finished, terminated or dormant workflows
	 * all give false.
	 */
	public static boolean isRunning(IDfWorkflow workflow) throws DfException{
		 if (log.isTraceEnabled()) {
		        log.trace(MessageFormat.format("PARAMETERS[Workflow Id=''{0}'']",
		        		workflow.getObjectId()));
		    }
		 // Spring's Assert throws IllegalArgumentException with this message when the workflow is
		 // null.
		 Assert.notNull(workflow, "IDfWorkflow cannot be null");

		if (workflow.getRuntimeState() == IDfWorkflow.DF_WF_STATE_RUNNING) {
			return true;
		}
		return false;
	}
	
	public static boolean isHalted(IDfWorkflow workflow) throws DfException {
		 if (log.isTraceEnabled()) {
		        log.trace(MessageFormat.format("PARAMETERS[Workflow Id=''{0}'']",
		        		workflow.getObjectId()));
		    }
		 Assert.notNull(workflow, "IDfWorkflow cannot be null");
		if (workflow.getRuntimeState() == IDfWorkflow.DF_WF_STATE_HALTED ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Answers whether a dm_workflow row with this id exists by querying for its id instead of
	 * loading the object.
	 */
	public static boolean isWorkflowExists(IDfSession session,
			IDfId workflowId) throws DfException {
		boolean isExists = false;
		IDfId objectId = null;

		if (log.isTraceEnabled()) {
			log.trace(MessageFormat.format("PARAMTERS[session=''{0}'', workflowId=''{1}'']", session,
					workflowId));
		} 
		Assert.notNull(session, "IDfSession cannot be null");
		// The id string must pass DmObjectHelper.isIDfId before any query is built, otherwise
		// IllegalArgumentException is thrown.
		Assert.isTrue(DmObjectHelper.isIDfId(workflowId.getId()),
				"'workflowId' is not a valid IDfId.");
		
		String dql = MessageFormat.format(QUERY_CHECK_WORKFLOW_EXISTS,
				workflowId.getId());
		
		List<IDfId> workflowIds = DQLHelper.execQueryAsListOfIDfIds(session, dql);
		// A null or empty result leaves the answer false; otherwise only the first returned id is
		// checked.
		if (!CollectionUtils.isEmpty(workflowIds)) {
			objectId = workflowIds.get(0);
			isExists = DmObjectHelper.isIDfId(objectId);
		}
		return isExists;
	}

	
    /**
     * Halt the workflow.
     * 
     * @param workflow
     * @throws DfException
     */
    public static void halt(IDfWorkflow workflow) throws DfException {
        if (log.isTraceEnabled()) {
            log.trace(MessageFormat.format(
                    "PARAMTERS[IDfWorkflow = ''{0}'']", workflow));
        }
        Assert.notNull(workflow, "workflow cannot be null");
        // haltAll halts the workflow; the runtime state is read afterwards only to log whether it
        // is now halted.
        workflow.haltAll();
		log.debug(MessageFormat.format("Is workflow halted? = ''{0}'' ",
				(workflow.getRuntimeState() == IDfWorkflow.DF_WF_STATE_HALTED)));
    }

    /**
     * Aborts the workflow.
     * 
     * @param workflow - IDfWorkflow
     * @throws DfException
     */
    public static void abort(IDfWorkflow workflow) throws DfException {
        if (log.isTraceEnabled()) {
            log.trace(MessageFormat.format(
                    "PARAMTERS[IDfWorkflow = ''{0}'']", workflow));
        }
        Assert.notNull(workflow, "workflow cannot be null");

		log.debug(MessageFormat.format("Abort workflow \''{0}\''", workflow
						.getObjectId().getId()));

		// The id is logged before abort so the log records the attempt even if abort throws.
		workflow.abort();
    }

    /**
     * Abort and Destroy Workflow    
     * 
     * @param workflow - IDfWorkflow
     * @throws DfException
     */
    public static void abortDestroy(IDfWorkflow workflow) throws DfException {
        if (log.isTraceEnabled()) {
            log.trace(MessageFormat.format(
                    "PARAMTERS[IDfWorkflow = ''{0}'']", workflow));
        }
        Assert.notNull(workflow, "workflow cannot be null");

		log.debug(MessageFormat.format("Abort workflow \''{0}\''", workflow
						.getObjectId().getId()));
		// Abort runs before destroy; if abort throws DfException, destroy is never reached.
		workflow.abort();
        
		log.debug(MessageFormat.format("Destroy workflow \''{0}\''", workflow
				.getObjectId().getId()));
		workflow.destroy();
    }
    
    
    /**
     * Resume the workflow.
     * 
     * @param workflow - IDfWorkflow
     * @throws DfException
     */
    public static void resume(IDfWorkflow workflow) throws DfException {
        if (log.isTraceEnabled()) {
            log.trace(MessageFormat.format(
                    "PARAMTERS[IDfWorkflow = ''{0}'']", workflow));
        }
        Assert.notNull(workflow, "workflow cannot be null");
        log.debug(MessageFormat.format("Resume workflow = ''{0}'' ",
				workflow.getObjectId().getId()));
        // After resumeAll the debug line reports whether the runtime state is back to running.
        workflow.resumeAll();
		log.debug(MessageFormat.format("Is workflow resumed?  = ''{0}'' ",
				(workflow.getRuntimeState() == IDfWorkflow.DF_WF_STATE_RUNNING)));
    }
    
    /**
     * Check if the {@link IDfId} is a valid ID, returning true if it is, false
     * otherwise.
     * 
     * <p>
     * A valid IDfId must contain a value that matches the regular expression
     * IDFID_REGEX.
     * 
     * @param value
     * @return
     */
    public boolean isIDfId(IDfId value) {
        // A null IDfId, or one whose id string has no text, returns false without running the
        // regex.
        boolean isId = false;
        if (value != null && StringUtils.hasText(value.getId())
                && !org.apache.commons.lang.StringUtils.equals(value.getId(), "0000000000000000")) {
            // Pattern.matches requires the whole string to match, so sixteen characters from 0-9
            // and a-f pass, while fifteen characters, seventeen characters or any uppercase letter
            // fail.
            isId = Pattern.matches(IDFID_REGEX, value.getId());
        }
        return isId;
    }
    
    /**
     * Check if the {@link IDfId} is a valid ID, returning true if it is, false
     * otherwise.
     * 
     * <p>
     * A valid IDFID must contain a value that matches the regular expression
     * IDFID_REGEX.
     * 
     * @param value
     * @return
     */
    public static boolean isIDfId(String value) {
        boolean isId = false;
        // This String overload applies the same checks as the IDfId version, minus the null-object
        // test.
        if (StringUtils.hasText(value)
                && !org.apache.commons.lang.StringUtils.equals(value, "0000000000000000")) {
            isId = Pattern.matches(IDFID_REGEX, value);
        }
        return isId;
    }
    
    
    /**
     * Restart the workflow.
     * 
     * @param workflow - IDfWorkflow
     * @throws DfException
     */
    public static void restart(IDfWorkflow workflow) throws DfException {
        if (log.isTraceEnabled()) {
            log.trace(MessageFormat.format(
                    "PARAMTERS[IDfWorkflow = ''{0}'']", workflow));
        }
        Assert.notNull(workflow, "workflow cannot be null");
        log.debug(MessageFormat.format("Resume workflow = ''{0}'' ",
				workflow.getObjectId().getId()));
        // restartAll is called with no state check first; the debug line before it logs the
        // workflow id.
        workflow.restartAll();
		
    }
}
