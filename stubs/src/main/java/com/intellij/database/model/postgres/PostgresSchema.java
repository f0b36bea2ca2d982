// Stand-in for the database plug-in's PostgresSchema: a schema of PostgreSQL in a database model.
package com.intellij.database.model.postgres;

import com.intellij.database.model.basic.BasicSchema;
import com.intellij.database.model.families.NamingFamily;

public interface PostgresSchema extends BasicSchema {
  default NamingFamily<? extends PostgresSequence> getSequences() { return NamingFamily.of(getChildren().filter(PostgresSequence.class)); }
}
