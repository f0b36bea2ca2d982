// Stand-in for the database plug-in's CascadeRule: what a foreign key does when its target row changes.
package com.intellij.database.model.properties;

public enum CascadeRule {
  restrict, no_action, cascade, set_null, set_default;

  /** The rule as SQL words, e.g. "set null". */
  public String getKeyWord() {
    return name().replace('_', ' ');
  }
}
