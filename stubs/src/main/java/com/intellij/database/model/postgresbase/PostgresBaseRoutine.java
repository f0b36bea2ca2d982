// Stand-in for the database plug-in's PostgresBaseRoutine: a routine of PostgreSQL-like servers in a database model.
package com.intellij.database.model.postgresbase;

import com.intellij.database.model.basic.BasicRoutine;
import com.intellij.database.model.properties.PostgresVolatilityKind;

public interface PostgresBaseRoutine extends BasicRoutine {
  default PostgresVolatilityKind getVolatilityKind() { return null; }

  default String getResultsDefinition() { return null; }

  default String getLanguageName() { return null; }

  default String getOriginalSourceText() { return null; }

  default String getArgumentsDefinition() { return null; }
}
