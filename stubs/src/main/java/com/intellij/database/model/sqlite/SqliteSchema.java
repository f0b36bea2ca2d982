// Stand-in for the database plug-in's SqliteSchema: a schema of SQLite in a database model.
package com.intellij.database.model.sqlite;

import com.intellij.database.model.basic.BasicSchema;

public interface SqliteSchema extends BasicSchema {
}
