// Stand-in for the database plug-in's PostgresDefTypeCheck: a def type check of PostgreSQL in a database model.
package com.intellij.database.model.postgres;

import com.intellij.database.model.basic.BasicCheck;

public interface PostgresDefTypeCheck extends BasicCheck {
}
