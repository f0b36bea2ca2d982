// Stand-in for the database plug-in's PostgresCheck: a check of PostgreSQL in a database model.
package com.intellij.database.model.postgres;

import com.intellij.database.model.basic.BasicCheck;

public interface PostgresCheck extends BasicCheck {
}
