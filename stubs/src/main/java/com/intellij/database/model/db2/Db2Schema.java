// Stand-in for the database plug-in's Db2Schema: a schema of DB2 in a database model.
package com.intellij.database.model.db2;

import com.intellij.database.model.basic.BasicSchema;

public interface Db2Schema extends BasicSchema {
}
