// Stand-in for the database plug-in's RedshiftExternalTableStorageType: a model property value.
package com.intellij.database.model.properties;

public enum RedshiftExternalTableStorageType {
  TEXTFILE, SEQUENCEFILE, PARQUET, RCFILE, ORC, UNKNOWN;

  /** The storage as a "stored as" clause writes it. */
  public String getSqlDefinition() {
    return name().toLowerCase(java.util.Locale.ENGLISH);
  }
}
