// Stand-in for the IDE platform's HighlightDisplayLevel: the level an inspection's problems are shown at, tied to a severity.
package com.intellij.codeHighlighting;

import com.intellij.lang.annotation.HighlightSeverity;

public final class HighlightDisplayLevel {
  public static final HighlightDisplayLevel ERROR = new HighlightDisplayLevel(HighlightSeverity.ERROR);
  public static final HighlightDisplayLevel WARNING = new HighlightDisplayLevel(HighlightSeverity.WARNING);
  public static final HighlightDisplayLevel WEAK_WARNING = new HighlightDisplayLevel(HighlightSeverity.WEAK_WARNING);

  private final HighlightSeverity mySeverity;

  private HighlightDisplayLevel(HighlightSeverity severity) {
    mySeverity = severity;
  }

  public HighlightSeverity getSeverity() {
    return mySeverity;
  }

  /** The level of a known severity, or null. */
  public static HighlightDisplayLevel find(HighlightSeverity severity) {
    for (HighlightDisplayLevel level : new HighlightDisplayLevel[]{ERROR, WARNING, WEAK_WARNING}) {
      if (level.mySeverity.equals(severity)) return level;
    }
    return null;
  }
}
