// Stand-in for the database plug-in's PostgresKey: a key of PostgreSQL in a database model.
package com.intellij.database.model.postgres;

import com.intellij.database.model.basic.BasicKey;

public interface PostgresKey extends BasicKey {
}
