// Stand-in for the IDE platform's Language: a language by its id and display name.
package com.intellij.lang;

public abstract class Language {
  private final String myId;

  protected Language(String id) {
    myId = id;
  }

  public String getID() {
    return myId;
  }

  public String getDisplayName() {
    return myId;
  }
}
