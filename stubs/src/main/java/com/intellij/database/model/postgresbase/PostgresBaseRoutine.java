// Stand-in for the database plug-in's PostgresBaseRoutine: a routine of PostgreSQL-like servers in a database model.
package com.intellij.database.model.postgresbase;

import com.intellij.database.model.basic.BasicRoutine;

public interface PostgresBaseRoutine extends BasicRoutine {
}
