// Stand-in for the database plug-in's SybaseProcedureGroup: a procedure group of Sybase in a database model.
package com.intellij.database.model.sybase;

import com.intellij.database.model.basic.BasicRoutine;
import com.intellij.database.model.basic.BasicSchemaObject;
import com.intellij.util.containers.JBIterable;

public interface SybaseProcedureGroup extends BasicSchemaObject {
  default JBIterable<? extends BasicRoutine> getProcedures() { return getChildren().filter(BasicRoutine.class); }
}
