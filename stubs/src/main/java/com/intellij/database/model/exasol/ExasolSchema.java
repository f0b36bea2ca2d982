// Stand-in for the database plug-in's ExasolSchema: a schema of Exasol in a database model.
package com.intellij.database.model.exasol;

import com.intellij.database.model.basic.BasicSchema;

public interface ExasolSchema extends BasicSchema {
}
