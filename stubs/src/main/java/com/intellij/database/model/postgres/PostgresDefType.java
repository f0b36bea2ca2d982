// Stand-in for the database plug-in's PostgresDefType: a def type of PostgreSQL in a database model.
package com.intellij.database.model.postgres;

import com.intellij.database.model.basic.BasicSchemaObject;

public interface PostgresDefType extends BasicSchemaObject {
}
