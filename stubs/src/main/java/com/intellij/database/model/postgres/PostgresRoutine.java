// Stand-in for the database plug-in's PostgresRoutine: a routine of PostgreSQL in a database model.
package com.intellij.database.model.postgres;

import com.intellij.database.model.postgresbase.PostgresBaseRoutine;
import com.intellij.database.model.properties.PostgresRoutineConcurrencyKind;
import java.util.List;

/**
 * Every property gives a fixed default: false, null, zero or an empty list.
 */
public interface PostgresRoutine extends PostgresBaseRoutine {
  default boolean isLeakproof() { return false; }

  default boolean isWindow() { return false; }

  default boolean isStrict() { return false; }

  default boolean isSecurityDefiner() { return false; }

  default PostgresRoutineConcurrencyKind getConcurrencyKind() { return null; }

  default float getCost() { return 0; }

  default float getRows() { return 0; }

  default List<String> getConfigurationParameters() { return List.of(); }
}
