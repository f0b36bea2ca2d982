// Stand-in for the database plug-in's OraSchema: a schema of Oracle in a database model.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.BasicSchema;

public interface OraSchema extends BasicSchema {
}
