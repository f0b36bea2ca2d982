// Stand-in for the IDE platform's LineRange: a range of editor lines, the end line exclusive, with the elements it covers.
package com.intellij.codeInsight.editorActions.moveUpDown;

import com.intellij.psi.PsiElement;

public class LineRange {
  public final int startLine;
  public final int endLine;
  public PsiElement firstElement;
  public PsiElement lastElement;

  public LineRange(int startLine, int endLine) {
    this.startLine = startLine;
    this.endLine = endLine;
  }

  public boolean containsLine(int line) {
    return startLine <= line && line < endLine;
  }

  @Override
  public String toString() {
    return "[" + startLine + ", " + endLine + ")";
  }
}
