package com.fennero.xcp.services;

import com.documentum.fc.client.IDfWorkitem;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfList;

import java.text.MessageFormat;

import org.apache.log4j.Logger;
import org.springframework.util.Assert;

public class WorkitemUtil {
	
	static Logger log = Logger.getLogger(WorkitemUtil.class);
	
	/**
	 * Regex pattern to check a valid IDfId 
	 */
	public final static String IDFID_REGEX = "[a-f0-9]{16}";
	
	 /**
     * Complete a workitem, acquiring it first if needed. If this workitem is
     * already finished, no operation will be performed.
     * 
     * @param workitem
     * @throws DfException
     */
    public static void complete(IDfWorkitem workitem) throws DfException {
        if (log.isTraceEnabled()) {
            log.trace(MessageFormat.format(
                    "PARAMTERS[IDfWorkitem = ''{0}'']", workitem));
        }
        Assert.notNull(workitem, "workitem cannot be null");
        if (workitem.getRuntimeState() != IDfWorkitem.DF_WI_STATE_FINISHED) {
            if (workitem.getRuntimeState() != IDfWorkitem.DF_WI_STATE_ACQUIRED) {
                workitem.acquire();
            }
            workitem.complete();
        }
		log.debug(MessageFormat.format("Is workitem acquired? = ''{0}'' ",
				(workitem.getRuntimeState() == IDfWorkitem.DF_WI_STATE_FINISHED)));
    }
    
    
    /**
     * Acquire a workitem.
     * 
     * @param workitem
     * @throws DfException
     */
    public static void acquire(IDfWorkitem workitem) throws DfException {
        if (log.isTraceEnabled()) {
            log.trace(MessageFormat.format(
                    "PARAMTERS[IDfWorkitem = ''{0}'']", workitem));
        }
        Assert.notNull(workitem, "workitem cannot be null");
		if (workitem.getRuntimeState() != IDfWorkitem.DF_WI_STATE_ACQUIRED && workitem.getRuntimeState() != IDfWorkitem.DF_WI_STATE_FINISHED && workitem.getRuntimeState() == IDfWorkitem.DF_WI_STATE_DORMANT) {
				workitem.acquire();
		}
		log.debug(MessageFormat.format("Is workitem acquired? = ''{0}'' ",
				(workitem.getRuntimeState() == IDfWorkitem.DF_WI_STATE_ACQUIRED)));
    }
    
    
    /**
     * Delegate a workitem to a user, if it is delegatable.
     * 
     * @param workitem
     * @param user
     * @throws DfException
     */
    public static void delegate(IDfWorkitem workitem, String user) throws DfException {
        if (log.isTraceEnabled()) {
            log.trace(MessageFormat.format(
                    "PARAMTERS[IDfWorkitem = ''{0}'']", workitem));
        }
        Assert.notNull(workitem, "workitem cannot be null");
        if(workitem.isDelegatable())
        	workitem.delegateTask(user);
		log.debug(MessageFormat.format("Is workitem acquired? = ''{0}'' ",
				(workitem.getRuntimeState() == IDfWorkitem.DF_WI_STATE_ACQUIRED)));
    }
    
    /**
     * Pause dormant workitem
     * 
     * @param workitem
     * @throws DfException
     */
    public static void pause(IDfWorkitem workitem) throws DfException {
        if (log.isTraceEnabled()) {
            log.trace(MessageFormat.format(
                    "PARAMTERS[IDfWorkitem = ''{0}'']", workitem));
        }
        Assert.notNull(workitem, "workitem cannot be null");
        if(workitem.getRuntimeState() == IDfWorkitem.DF_WI_STATE_DORMANT)
        	workitem.pause();
		log.debug(MessageFormat.format("Is workitem acquired? = ''{0}'' ",
				(workitem.getRuntimeState() == IDfWorkitem.DF_WI_STATE_PAUSED)));
    }
    
    /**
     * Repeats the workitem for the specified IDfList of users/groups.
     * 
     * @param workitem - IDfWorkitem.
     * @param usersToRepeat - IDfList of user/group names.
     * @throws DfException
     */
    public static void repeat(IDfWorkitem workitem, IDfList usersToRepeat) throws DfException {
        if (log.isTraceEnabled()) {
            log.trace(MessageFormat.format(
                    "PARAMTERS[IDfWorkitem = ''{0}'']", workitem));
        }
        Assert.notNull(workitem, "task cannot be null");        
        workitem.repeat(usersToRepeat);
    }
    
    /**
     * Resume paused workitem
     * 
     * @param workitem
     * @throws DfException
     */
    public static void resume(IDfWorkitem workitem) throws DfException {
        if (log.isTraceEnabled()) {
            log.trace(MessageFormat.format(
                    "PARAMTERS[IDfWorkitem = ''{0}'']", workitem));
        }
        Assert.notNull(workitem, "workitem cannot be null");
        if(workitem.getRuntimeState() == IDfWorkitem.DF_WI_STATE_PAUSED)
        	workitem.resume();
    }

}
