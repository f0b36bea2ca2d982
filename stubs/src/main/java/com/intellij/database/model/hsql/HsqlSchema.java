// Stand-in for the database plug-in's HsqlSchema: a schema of HSQLDB in a database model.
package com.intellij.database.model.hsql;

import com.intellij.database.model.basic.BasicSchema;

public interface HsqlSchema extends BasicSchema {
}
