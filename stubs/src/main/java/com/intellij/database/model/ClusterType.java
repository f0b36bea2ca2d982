// Stand-in for the database plug-in's ClusterType: how an Oracle cluster stores rows.
package com.intellij.database.model;

import java.util.Locale;

public enum ClusterType {
  INDEX, HASH;

  public static ClusterType of(String text) {
    return text == null || text.isEmpty() ? null : valueOf(text.trim().toUpperCase(Locale.ENGLISH));
  }
}
