// Stand-in for DFC: a docbase object, one row of its type's table; a set writes the row.
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DfSysObject extends DfTypedObject implements IDfSysObject {

	final DfSession session;

	final String type;

	DfSysObject(DfSession session, String type, ResultSet row) throws SQLException {
		this.session = session;
		this.type = type;
		describe(row.getMetaData());
		load(row);
	}

	void write(String attr, Object value) throws DfException {
		session.update("UPDATE " + type + " SET " + attr + " = ? WHERE r_object_id = ?", value, getObjectId().getId());
	}

	/**
	 * Refuses the operation, saying why, unless the object's r_runtime_state
	 * is one of the states given, which the description names.
	 */
	void requireState(String operation, String description, int... states) throws DfException {
		int state = getInt("r_runtime_state");
		for (int allowed : states) {
			if (state == allowed) {
				return;
			}
		}
		throw new DfException(operation + " is refused: " + type + " " + getObjectId().getId() + " is not "
				+ description + " (r_runtime_state " + state + ")");
	}
}
