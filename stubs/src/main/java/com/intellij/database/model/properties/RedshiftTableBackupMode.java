// Stand-in for the database plug-in's RedshiftTableBackupMode: a model property value.
package com.intellij.database.model.properties;

public enum RedshiftTableBackupMode {
  YES, NO, ON, OFF
}
