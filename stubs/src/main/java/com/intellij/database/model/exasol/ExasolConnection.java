// Stand-in for the database plug-in's ExasolConnection: a connection of Exasol in a database model.
package com.intellij.database.model.exasol;

import com.intellij.database.model.basic.BasicSchemaObject;

public interface ExasolConnection extends BasicSchemaObject {
}
