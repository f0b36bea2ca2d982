// Stand-in for the IDE platform's OccurrencesChooser: asks whether a refactoring replaces only the selected
// occurrence or all of them. No popup can be shown here, so the answer is "only this one".
package com.intellij.refactoring.introduce.inplace;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Pass;

import java.util.List;

public class OccurrencesChooser<T> {
  public enum ReplaceChoice {
    NO, NO_WRITE, ALL
  }

  protected final Editor myEditor;

  protected OccurrencesChooser(Editor editor) {
    myEditor = editor;
  }

  public static OccurrencesChooser<com.intellij.psi.PsiElement> simpleChooser(Editor editor) {
    return new OccurrencesChooser<>(editor);
  }

  public void showChooser(T selectedOccurrence, List<T> allOccurrences, Pass<ReplaceChoice> callback) {
    callback.pass(ReplaceChoice.NO);
  }
}
