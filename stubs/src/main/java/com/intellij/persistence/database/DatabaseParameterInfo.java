// Stand-in for the database plug-in's DatabaseParameterInfo: a parameter of a stored procedure.
package com.intellij.persistence.database;

public interface DatabaseParameterInfo extends DatabaseTypedElementInfo {
}
