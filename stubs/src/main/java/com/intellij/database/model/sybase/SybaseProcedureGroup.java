// Stand-in for the database plug-in's SybaseProcedureGroup: a procedure group of Sybase in a database model.
package com.intellij.database.model.sybase;

import com.intellij.database.model.basic.BasicSchemaObject;

public interface SybaseProcedureGroup extends BasicSchemaObject {
}
