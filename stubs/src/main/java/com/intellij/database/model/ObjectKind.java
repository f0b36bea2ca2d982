// Stand-in for the database plug-in's ObjectKind: the kinds of objects a database model holds.
package com.intellij.database.model;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum ObjectKind {
  NONE, ROOT, DATABASE, SCHEMA, EXTERNAL_SCHEMA, TABLE, FOREIGN_TABLE, VIEW, MAT_VIEW, COLUMN, INDEX, KEY, FOREIGN_KEY,
  CHECK, TRIGGER, ROUTINE, ARGUMENT, SEQUENCE, SYNONYM, ALIAS_TYPE, SCHEDULED_EVENT, RULE;

  public static final Map<String, ObjectKind> ourKinds = new HashMap<>();

  static {
    for (ObjectKind kind : values()) ourKinds.put(kind.code(), kind);
  }

  public String code() {
    return name().toLowerCase(Locale.ENGLISH).replace('_', '-');
  }
}
