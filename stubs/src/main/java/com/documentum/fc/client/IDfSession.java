// Stand-in for DFC: a session on a docbase.
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;

public interface IDfSession {

	IDfTypedObject getObject(IDfId id) throws DfException;

	IDfTypedObject getObjectByQualification(String qualification) throws DfException;
}
