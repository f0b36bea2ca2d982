// Stand-in for the IDE platform's LocalHistory: the record of file changes (none is kept here).
package com.intellij.history;

public class LocalHistory {
  private static final LocalHistory INSTANCE = new LocalHistory();

  public static LocalHistory getInstance() {
    return INSTANCE;
  }

  public LocalHistoryAction startAction(String name) {
    return LocalHistoryAction.NULL;
  }
}
