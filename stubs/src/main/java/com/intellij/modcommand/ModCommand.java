// Stand-in for the IDE platform's ModCommand: the change an action computes, carried out afterwards (here in place, on the given PSI).
package com.intellij.modcommand;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.function.BiConsumer;

public interface ModCommand {
  /** Carries the command out. */
  void execute();

  static @NotNull ModCommand nop() {
    return () -> { };
  }

  /** Would show the message; no one sees it here, and nothing changes. */
  static @NotNull ModCommand error(@NotNull String message) {
    return () -> { };
  }

  /** Runs the update on the element (no copy is made here, the element itself changes). */
  static <E extends PsiElement> @NotNull ModCommand psiUpdate(@NotNull E element, @NotNull BiConsumer<E, ModPsiUpdater> updater) {
    return () -> updater.accept(element, range -> { });
  }
}
