// Stand-in for the database plug-in's ExasolScript: a script of Exasol in a database model.
package com.intellij.database.model.exasol;

import com.intellij.database.model.basic.BasicSchemaObject;

public interface ExasolScript extends BasicSchemaObject {
}
