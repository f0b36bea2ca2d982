// Stand-in for the IDE platform's PsiUpdateModCommandAction: an action that changes the PSI around one element.
package com.intellij.modcommand;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public abstract class PsiUpdateModCommandAction<E extends PsiElement> implements ModCommandAction {
  private final E myElement;

  protected PsiUpdateModCommandAction(@NotNull E element) {
    myElement = element;
  }

  protected abstract void invoke(@NotNull ActionContext context, @NotNull E element, @NotNull ModPsiUpdater updater);

  /** Makes the change on the element the action was made for, in place (no preview copy here). */
  public final void perform(@NotNull ActionContext context) {
    invoke(context, myElement, range -> {
    });
  }
}
