// Stand-in for the database plug-in's DasDdlOperations: the schema editor's default statements of a dialect; none here.
package com.intellij.database.schemaEditor.operations;

import com.intellij.database.dialects.DatabaseDialectEx;
import com.intellij.database.schemaEditor.generation.DdlOperations;

public final class DasDdlOperations {
  private DasDdlOperations() {
  }

  public static class DefaultDdlOperationsBuilder {
    public DefaultDdlOperationsBuilder(DatabaseDialectEx dialect) {
    }

    public DdlOperations build() {
      return new DdlOperations() { };
    }
  }
}
