// Stand-in for the database plug-in's SqliteForeignKey: a foreign key of SQLite in a database model.
package com.intellij.database.model.sqlite;

import com.intellij.database.model.basic.BasicForeignKey;

public interface SqliteForeignKey extends BasicForeignKey {
}
