// Stand-in for DFC: a DQL query, run on the docbase's H2 database as SQL.
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

import java.sql.SQLException;
import java.sql.Statement;

public class DfQuery implements IDfQuery {

	private String dql;

	public void setDQL(String dql) {
		this.dql = dql;
	}

	/**
	 * Runs the DQL, the same for every query type, without its trailing
	 * ENABLE(...) hints and with DATE('...', 'mm/dd/yyyy hh:mi:ss') read as H2
	 * reads a date. A statement without rows gives one row: rows_updated.
	 */
	public IDfCollection execute(IDfSession session, int queryType) throws DfException {
		// Hints are dropped, so RETURN_TOP limits nothing here, unlike a Documentum server, which
		// honours it.
		String sql = dql.replaceFirst("(?i)\\s*ENABLE\\s*\\([^)]*\\)\\s*$", "")
				.replaceAll("(?i)\\bDATE\\s*\\(\\s*('[^']*')\\s*,\\s*'mm/dd/yyyy hh:mi:ss'\\s*\\)",
						"PARSEDATETIME($1, 'MM/dd/yyyy H:mm:ss')");
		try {
			Statement statement = ((DfSession) session).connection.createStatement();
			return new DfCollection(statement.execute(sql) ? statement.getResultSet()
					: statement.executeQuery("SELECT " + statement.getUpdateCount() + " AS rows_updated"));
		} catch (SQLException e) {
			throw new DfException(e.getMessage(), e);
		}
	}
}
