// Stand-in for the database plug-in's PostgresRoutine: a routine of PostgreSQL in a database model.
package com.intellij.database.model.postgres;

import com.intellij.database.model.basic.BasicRoutine;

public interface PostgresRoutine extends BasicRoutine {
}
