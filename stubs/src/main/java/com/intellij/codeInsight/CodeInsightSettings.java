// Stand-in for the IDE platform's CodeInsightSettings: the user's code-insight options, at their defaults.
package com.intellij.codeInsight;

public class CodeInsightSettings {
  private static final CodeInsightSettings INSTANCE = new CodeInsightSettings();

  public boolean SHOW_FULL_SIGNATURES_IN_PARAMETER_INFO = false;
  public boolean SELECT_AUTOPOPUP_SUGGESTIONS_BY_CHARS = false;

  public static CodeInsightSettings getInstance() {
    return INSTANCE;
  }
}
