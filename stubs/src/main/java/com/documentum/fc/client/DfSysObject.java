// Stand-in for DFC: a docbase object, one row of its type's table; a set writes the row.
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

import java.sql.PreparedStatement;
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
		try (PreparedStatement update = session.connection.prepareStatement(
				"UPDATE " + type + " SET " + attr + " = ? WHERE r_object_id = ?")) {
			update.setObject(1, value);
			update.setString(2, getObjectId().getId());
			update.executeUpdate();
		} catch (SQLException e) {
			throw new DfException(e.getMessage(), e);
		}
	}
}
