// Stand-in for the IDE platform's HighlightSeverity: how severe a reported problem is.
package com.intellij.lang.annotation;

public class HighlightSeverity {
  public static final HighlightSeverity INFORMATION = new HighlightSeverity("INFORMATION", 10);
  public static final HighlightSeverity WEAK_WARNING = new HighlightSeverity("WEAK WARNING", 200);
  public static final HighlightSeverity WARNING = new HighlightSeverity("WARNING", 300);
  public static final HighlightSeverity ERROR = new HighlightSeverity("ERROR", 400);

  public final String myName;
  /** The rank of the severity: a higher value is more severe. */
  public final int myVal;

  public HighlightSeverity(String name) {
    this(name, 0);
  }

  public HighlightSeverity(String name, int val) {
    myName = name;
    myVal = val;
  }

  /** The name as a settings list shows it: "Weak warning". */
  public String getDisplayCapitalizedName() {
    String lower = myName.toLowerCase(java.util.Locale.ROOT);
    return lower.isEmpty() ? lower : Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
  }

  public String getName() {
    return myName;
  }

  @Override
  public String toString() {
    return myName;
  }
}
