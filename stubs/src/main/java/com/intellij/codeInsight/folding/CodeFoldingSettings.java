// Stand-in for the IDE platform's CodeFoldingSettings: the editor's shared "collapse by default" choices.
package com.intellij.codeInsight.folding;

public class CodeFoldingSettings {
  private static final CodeFoldingSettings ourInstance = new CodeFoldingSettings();

  public boolean COLLAPSE_DOC_COMMENTS;
  public boolean COLLAPSE_FILE_HEADER = true;

  public static CodeFoldingSettings getInstance() {
    return ourInstance;
  }
}
