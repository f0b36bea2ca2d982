// Stand-in for the IDE platform's PsiUpdateModCommandAction: an action that changes the PSI around one element.
package com.intellij.modcommand;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public abstract class PsiUpdateModCommandAction<E extends PsiElement> implements ModCommandAction {
  private final E myElement;

  protected PsiUpdateModCommandAction(@NotNull E element) {
    myElement = element;
  }

  /** An action for the element of this class at the caret; the host finds it (none here). */
  protected PsiUpdateModCommandAction(@NotNull Class<E> elementClass) {
    myElement = null;
  }

  /** Whether the action is offered for the element found at the caret. */
  protected boolean isElementApplicable(@NotNull E element, @NotNull ActionContext context) {
    return true;
  }

  protected abstract void invoke(@NotNull ActionContext context, @NotNull E element, @NotNull ModPsiUpdater updater);

  /** Makes the change on the element the action was made for, in place (no preview copy here). */
  public final void perform(@NotNull ActionContext context) {
    if (myElement == null) return;
    invoke(context, myElement, range -> {
    });
  }
}
