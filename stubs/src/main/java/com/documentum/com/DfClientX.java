// Stand-in for DFC: the factory of DFC objects, here of queries on the stand-in docbase.
package com.documentum.com;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfQuery;

public class DfClientX implements IDfClientX {

	public IDfQuery getQuery() {
		return new DfQuery();
	}
}
