// Stand-in for the database plug-in's ExasolVirtualSchema: a virtual schema of Exasol in a database model.
package com.intellij.database.model.exasol;

import com.intellij.database.model.basic.BasicSchema;

public interface ExasolVirtualSchema extends BasicSchema {
}
