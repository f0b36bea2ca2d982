// Stand-in for the IDE platform's DaemonCodeAnalyzerSettings: options of the background code analysis.
package com.intellij.codeInsight.daemon;

public class DaemonCodeAnalyzerSettings {
  private static final DaemonCodeAnalyzerSettings INSTANCE = new DaemonCodeAnalyzerSettings();

  /** Whether a line is drawn between method declarations in the editor. */
  public boolean SHOW_METHOD_SEPARATORS = false;

  public static DaemonCodeAnalyzerSettings getInstance() {
    return INSTANCE;
  }
}
