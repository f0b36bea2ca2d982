// Stand-in for the database plug-in's GenericSchema: a schema of a generic (unknown-server) database in a database model.
package com.intellij.database.model.generic;

import com.intellij.database.model.basic.BasicSchema;

public interface GenericSchema extends BasicSchema {
}
