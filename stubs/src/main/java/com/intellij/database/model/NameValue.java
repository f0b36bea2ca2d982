// Stand-in for the database plug-in's NameValue: a name with its value.
package com.intellij.database.model;

public final class NameValue {
  private final String myName;
  private final String myValue;

  public NameValue(String name, String value) {
    myName = name;
    myValue = value;
  }

  public String getName() {
    return myName;
  }

  public String getValue() {
    return myValue;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof NameValue && myName.equals(((NameValue)o).myName) && myValue.equals(((NameValue)o).myValue);
  }

  @Override
  public int hashCode() {
    return myName.hashCode() * 31 + myValue.hashCode();
  }
}
