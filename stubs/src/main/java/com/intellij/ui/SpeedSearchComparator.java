// Stand-in for the IDE platform's SpeedSearchComparator: whether typed text matches an item's text.
package com.intellij.ui;

public class SpeedSearchComparator {
  private final boolean myShouldMatchFromTheBeginning;

  public SpeedSearchComparator(boolean shouldMatchFromTheBeginning) {
    myShouldMatchFromTheBeginning = shouldMatchFromTheBeginning;
  }

  public boolean matchingFragments(String pattern, String text) {
    String p = pattern.toLowerCase();
    String t = text.toLowerCase();
    return myShouldMatchFromTheBeginning ? t.startsWith(p) : t.contains(p);
  }
}
