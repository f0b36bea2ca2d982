// Stand-in for the IDE platform's GotoDeclarationHandlerBase: a go-to-declaration handler with one target.
package com.intellij.codeInsight.navigation.actions;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * The platform's class implements the GotoDeclarationHandler interface; this stub implements none.
 */
public abstract class GotoDeclarationHandlerBase {
  public PsiElement @Nullable [] getGotoDeclarationTargets(@Nullable PsiElement sourceElement, int offset, Editor editor) {
    PsiElement target = getGotoDeclarationTarget(sourceElement, editor);
    return target == null ? null : new PsiElement[]{target};
  }

  public abstract @Nullable PsiElement getGotoDeclarationTarget(@Nullable PsiElement sourceElement, Editor editor);
}
