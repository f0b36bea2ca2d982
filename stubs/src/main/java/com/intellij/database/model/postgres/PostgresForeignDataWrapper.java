// Stand-in for the database plug-in's PostgresForeignDataWrapper: a foreign data wrapper of PostgreSQL in a database model.
package com.intellij.database.model.postgres;

import com.intellij.database.model.basic.BasicSchemaObject;

public interface PostgresForeignDataWrapper extends BasicSchemaObject {
}
