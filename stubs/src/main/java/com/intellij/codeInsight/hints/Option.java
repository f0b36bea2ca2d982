// Stand-in for the IDE platform's Option: an on/off setting of a hints provider (kept in memory here).
package com.intellij.codeInsight.hints;

public class Option {
  private final String myId;
  private final String myName;
  private final boolean myDefaultValue;
  private boolean myValue;

  public Option(String id, String name, boolean defaultValue) {
    myId = id;
    myName = name;
    myDefaultValue = defaultValue;
    myValue = defaultValue;
  }

  public String getId() {
    return myId;
  }

  public String getName() {
    return myName;
  }

  public boolean getDefaultValue() {
    return myDefaultValue;
  }

  public boolean get() {
    return myValue;
  }

  public void set(boolean value) {
    myValue = value;
  }
}
