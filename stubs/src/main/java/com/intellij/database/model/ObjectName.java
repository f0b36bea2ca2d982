// Stand-in for the database plug-in's ObjectName: a name of a database object as written, quoted or not.
package com.intellij.database.model;

public final class ObjectName {
  public final String name;
  public final boolean quoted;

  private ObjectName(String name, boolean quoted) {
    this.name = name;
    this.quoted = quoted;
  }

  /** The name taken exactly as given; null for a null name. */
  public static ObjectName quoted(String name) {
    return name == null ? null : new ObjectName(name, true);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ObjectName other && name.equals(other.name) && quoted == other.quoted;
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
