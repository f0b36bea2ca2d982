// Stand-in for the database plug-in's SybaseSchema: a schema of Sybase in a database model.
package com.intellij.database.model.sybase;

import com.intellij.database.model.basic.BasicSchema;

public interface SybaseSchema extends BasicSchema {
}
