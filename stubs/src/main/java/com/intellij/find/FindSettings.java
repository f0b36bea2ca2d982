// Stand-in for the IDE platform's FindSettings: the remembered choices of the find dialogs.
package com.intellij.find;

public class FindSettings {
  private static final FindSettings INSTANCE = new FindSettings();
  private boolean mySearchOverloadedMethods;

  public static FindSettings getInstance() {
    return INSTANCE;
  }

  public boolean isSearchOverloadedMethods() {
    return mySearchOverloadedMethods;
  }

  public void setSearchOverloadedMethods(boolean search) {
    mySearchOverloadedMethods = search;
  }
}
