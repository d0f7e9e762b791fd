// Stand-in for DFC: the factory of DFC objects.
package com.documentum.com;

import com.documentum.fc.client.IDfQuery;

public interface IDfClientX {

	IDfQuery getQuery();
}
