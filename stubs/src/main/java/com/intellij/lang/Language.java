// Stand-in for the IDE platform's Language: a named language that files and elements belong to.
package com.intellij.lang;

public abstract class Language {
  private final String myId;

  protected Language(String id) {
    myId = id;
  }

  public String getID() {
    return myId;
  }
}
