// Stand-in for the IDE platform's HighlightSeverity: how severe a reported problem is.
package com.intellij.lang.annotation;

public class HighlightSeverity {
  public static final HighlightSeverity INFORMATION = new HighlightSeverity("INFORMATION");
  public static final HighlightSeverity WEAK_WARNING = new HighlightSeverity("WEAK WARNING");
  public static final HighlightSeverity WARNING = new HighlightSeverity("WARNING");
  public static final HighlightSeverity ERROR = new HighlightSeverity("ERROR");

  public final String myName;

  public HighlightSeverity(String name) {
    myName = name;
  }

  @Override
  public String toString() {
    return myName;
  }
}
