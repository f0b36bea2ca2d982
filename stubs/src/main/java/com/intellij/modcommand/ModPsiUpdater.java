// Stand-in for the IDE platform's ModPsiUpdater: what an action changing PSI may also do to the editor.
package com.intellij.modcommand;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;

public interface ModPsiUpdater {
  void select(@NotNull TextRange range);

  /** The copy of the element that the action may change; here the element itself, as changes are made in place. */
  default <E extends com.intellij.psi.PsiElement> E getWritable(E element) {
    return element;
  }

  /** Puts the caret at the element (no editor is shown here). */
  default void moveCaretTo(@NotNull com.intellij.psi.PsiElement element) {
  }

  default void moveCaretTo(int offset) {
  }
}
