// Stand-in for the IDE platform's ReformatCodeProcessor: reformats a file, or a range of it, through the code style manager.
package com.intellij.codeInsight.actions;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;

public class ReformatCodeProcessor {
  private final Project myProject;
  private final PsiFile myFile;
  private final TextRange myRange;

  public ReformatCodeProcessor(Project project, PsiFile file, TextRange range, boolean processChangedTextOnly) {
    myProject = project;
    myFile = file;
    myRange = range;
  }

  /** Reformats at once; a null file does nothing, a null range means the whole file. */
  public void run() {
    if (myFile == null) return;
    TextRange range = myRange != null ? myRange : new TextRange(0, myFile.getTextLength());
    CodeStyleManager.getInstance(myProject).reformatText(myFile, range.getStartOffset(), range.getEndOffset());
  }
}
