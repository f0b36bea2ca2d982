// Stand-in for the database plug-in's TableOrganization: how a table stores its rows, with a one-letter code.
package com.intellij.database.model.properties;

public enum TableOrganization {
  HEAP("H"), INDEX("I"), EXTERNAL("E");

  public final String code;

  TableOrganization(String code) {
    this.code = code;
  }

  public static TableOrganization byCode(String code) {
    for (TableOrganization o : values()) {
      if (o.code.equals(code)) return o;
    }
    return null;
  }
}
