// Stand-in for the database plug-in's PostgresIndex: a index of PostgreSQL in a database model.
package com.intellij.database.model.postgres;

import com.intellij.database.model.basic.BasicIndex;

public interface PostgresIndex extends BasicIndex {
}
