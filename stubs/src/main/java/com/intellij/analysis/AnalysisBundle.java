// Stand-in for the IDE platform's AnalysisBundle: code-analysis messages (the key itself stands for the text).
package com.intellij.analysis;

public final class AnalysisBundle {
  private AnalysisBundle() {
  }

  public static String message(String key, Object... params) {
    return key;
  }
}
