// Stand-in for the database plug-in's PostgresDefType: a def type of PostgreSQL in a database model.
package com.intellij.database.model.postgres;

import com.intellij.database.model.basic.BasicSchemaObject;
import com.intellij.database.model.properties.PostgresDataTypeSubKind;
import com.intellij.util.containers.JBIterable;
import java.util.List;

public interface PostgresDefType extends BasicSchemaObject {
  default PostgresDataTypeSubKind getSubKind() { return null; }

  default List<String> getLabels() { return List.of(); }

  default String getDefinition() { return null; }

  default boolean isNotNull() { return false; }

  default JBIterable<? extends PostgresDefTypeCheck> getChecks() { return getChildren().filter(PostgresDefTypeCheck.class); }
}
