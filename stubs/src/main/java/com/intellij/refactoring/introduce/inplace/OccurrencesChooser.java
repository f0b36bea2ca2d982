// Stand-in for the IDE platform's OccurrencesChooser: asks whether to replace one or all occurrences of an
// expression (no one can be asked here: only the selected one is replaced).
package com.intellij.refactoring.introduce.inplace;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Pass;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public abstract class OccurrencesChooser<T> {
  /** One of the answers the chooser offers. */
  public interface BaseReplaceChoice {
  }

  public enum ReplaceChoice implements BaseReplaceChoice {
    NO, NO_WRITE, ALL
  }

  private final Editor myEditor;

  protected OccurrencesChooser(Editor editor) {
    myEditor = editor;
  }

  public static <T extends PsiElement> OccurrencesChooser<T> simpleChooser(Editor editor) {
    return new OccurrencesChooser<>(editor) {
    };
  }

  public void showChooser(T selectedOccurrence, @NotNull List<T> allOccurrences, @NotNull Pass<ReplaceChoice> callback) {
    callback.pass(ReplaceChoice.NO);
  }
}
