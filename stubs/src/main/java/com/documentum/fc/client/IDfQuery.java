// Stand-in for DFC: a DQL query.
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

public interface IDfQuery {

	void setDQL(String dql);

	IDfCollection execute(IDfSession session, int queryType) throws DfException;
}
