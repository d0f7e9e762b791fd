// Stand-in for DFC: a session on the docbase, an H2 database that holds a table for each object type.
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfId;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DfSession implements IDfSession {

	final Connection connection;

	/** The user the session is opened as. */
	final String user;

	/**
	 * The host's part: opens a session as the user on the docbase at the JDBC
	 * URL, or on a fresh in-memory one when the URL is null, and creates the
	 * object types that docbase.sql serves.
	 */
	public DfSession(String url, String user) throws DfException {
		this.user = user;
		try {
			connection = DriverManager.getConnection((url == null ? "jdbc:h2:mem:" : url) + ";DATABASE_TO_LOWER=TRUE");
			try (Statement statement = connection.createStatement()) {
				statement.execute("RUNSCRIPT FROM 'classpath:/docbase.sql'");
			}
		} catch (SQLException e) {
			throw new DfException(e.getMessage(), e);
		}
	}

	/** Runs an UPDATE, INSERT or DELETE on the docbase with the parameters given. */
	void update(String sql, Object... parameters) throws DfException {
		try (PreparedStatement update = connection.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				update.setObject(i + 1, parameters[i]);
			}
			update.executeUpdate();
		} catch (SQLException e) {
			throw new DfException(e.getMessage(), e);
		}
	}

	public IDfTypedObject getObject(IDfId id) throws DfException {
		try (Statement statement = connection.createStatement();
				ResultSet types = statement.executeQuery("SELECT table_name FROM information_schema.columns"
						+ " WHERE column_name = 'r_object_id' AND table_schema = 'public'")) {
			while (types.next()) {
				String type = types.getString(1);
				try (PreparedStatement select = connection.prepareStatement("SELECT * FROM " + type + " WHERE r_object_id = ?")) {
					select.setString(1, id.getId());
					ResultSet row = select.executeQuery();
					if (row.next()) {
						switch (type) {
						case "dm_workflow":
							return new DfWorkflow(this, type, row);
						case "dmi_workitem":
							return new DfWorkitem(this, type, row);
						default:
							return new DfSysObject(this, type, row);
						}
					}
				}
			}
		} catch (SQLException e) {
			throw new DfException(e.getMessage(), e);
		}
		throw new DfException("No object in the docbase has the id " + id.getId());
	}

	public IDfTypedObject getObjectByQualification(String qualification) throws DfException {
		try (Statement statement = connection.createStatement();
				ResultSet ids = statement.executeQuery("SELECT r_object_id FROM " + qualification)) {
			return ids.next() ? getObject(new DfId(ids.getString(1))) : null;
		} catch (SQLException e) {
			throw new DfException(e.getMessage(), e);
		}
	}
}
