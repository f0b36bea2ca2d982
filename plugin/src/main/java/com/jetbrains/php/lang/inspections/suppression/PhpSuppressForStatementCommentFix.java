/*
 * Suppression quick fix for one inspection id. Its container is the nearest suppressible element
 * that PhpSuppressionUtil.findEnclosingSuppressibleElement finds around the context, or null when
 * none encloses it.
 */
package com.jetbrains.php.lang.inspections.suppression;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class PhpSuppressForStatementCommentFix extends AbstractPhpSuppressFix {
  public PhpSuppressForStatementCommentFix(String myId) {
    super(myId, false);
  }

  @NotNull
  @Override
  public String getText() {
    return "Suppress for statement";
  }

  @Override
  public PsiElement getContainer(PsiElement context) {
    return PhpSuppressionUtil.findEnclosingSuppressibleElement(context);
  }
}
