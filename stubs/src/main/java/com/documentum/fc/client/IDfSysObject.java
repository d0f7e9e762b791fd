// Stand-in for DFC: an object of a sysobject type.
package com.documentum.fc.client;

public interface IDfSysObject extends IDfTypedObject {
}
