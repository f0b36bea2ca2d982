// Stand-in for the IDE platform's ScopeHighlighter: marks a range of the editor while the user picks among choices (nothing is drawn here).
package com.intellij.codeInsight.unwrap;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import java.util.List;

public class ScopeHighlighter {
  private final Editor myEditor;

  public ScopeHighlighter(Editor editor) {
    myEditor = editor;
  }

  public void highlight(PsiElement wholeAffected, List<? extends PsiElement> toExtract) {
  }

  public void highlight(Pair<TextRange, List<TextRange>> ranges) {
  }

  public void dropHighlight() {
  }
}
