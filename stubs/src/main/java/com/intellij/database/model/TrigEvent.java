// Stand-in for the database plug-in's TrigEvent: the statement kinds a trigger fires on, each with a one-letter code.
package com.intellij.database.model;

public enum TrigEvent {
  INSERT("I"), UPDATE("U"), DELETE("D"), TRUNCATE("T");

  public final String code;

  TrigEvent(String code) {
    this.code = code;
  }
}
