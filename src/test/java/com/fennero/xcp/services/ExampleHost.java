package com.fennero.xcp.services;

import com.documentum.fc.client.DfSession;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.TreeMap;

/**
 * An example that plays the xCP host's part, and no more: it opens a DFC
 * stand-in session on a fresh in-memory docbase, runs into it the SQL file of
 * the first argument, hands the session to JavaServiceWorkflowOperations and
 * calls the operation the second argument names with a WorkflowBean built
 * from the name=value arguments after it. It then prints the docbase's
 * workflows and workitems; on a DfException, its message, exiting with 1.
 */
public class ExampleHost {

	public static void main(String[] args) throws Exception {
		IDfSession session = new DfSession(null, "dmadmin");
		try {
			DQLHelper.execQueryQuiet(session, "RUNSCRIPT FROM '" + args[0] + "'");
			JavaServiceWorkflowOperations operations = new JavaServiceWorkflowOperations();
			operations.setSession(session);
			WorkflowBean workflowBean = new WorkflowBean();
			// Arguments 0 and 1 are the script and the operation; the rest are name=value pairs.
			for (int i = 2; i < args.length; i++) {
				// Limit 2 keeps any further = in the value; an argument with no = throws
				// ArrayIndexOutOfBoundsException.
				String[] property = args[i].split("=", 2);
				// The property needs a setter taking a String.
				new PropertyDescriptor(property[0], WorkflowBean.class).getWriteMethod().invoke(workflowBean, property[1]);
			}
			try {
				// The operation must be public and take just a WorkflowBean.
				JavaServiceWorkflowOperations.class.getMethod(args[1], WorkflowBean.class).invoke(operations, workflowBean);
			} catch (InvocationTargetException e) {
				// Unwraps a DfException so the catch below prints its message; any other cause
				// stays wrapped.
				throw e.getCause() instanceof DfException ? (DfException) e.getCause() : e;
			}
		} catch (DfException e) {
			System.out.println(e.getMessage());
			System.exit(1);
		}
		for (String type : new String[] { "dm_workflow", "dmi_workitem" }) {
			System.out.println(type + ":");
			for (Map<String, ?> row : DQLHelper.readQueryAsListOfMaps(session, "SELECT * FROM " + type + " ORDER BY r_object_id")) {
				System.out.println("  " + new TreeMap<String, Object>(row));
			}
		}
	}
}
