// Stand-in for the database plug-in's RedshiftExternalTableStorageType: a model property value.
package com.intellij.database.model.properties;

public enum RedshiftExternalTableStorageType {
  TEXTFILE, SEQUENCEFILE, PARQUET, RCFILE, ORC
}
