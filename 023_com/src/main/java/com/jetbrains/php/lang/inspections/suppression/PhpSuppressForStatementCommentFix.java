package com.jetbrains.php.lang.inspections.suppression;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class PhpSuppressForStatementCommentFix extends AbstractPhpSuppressFix {

  public PhpSuppressForStatementCommentFix(String ID) {
    super(ID, false);
  }

  @NotNull
  public String getText() {
    return "Suppress for statement";
  }

  /**
   * Null when no suppressible element encloses the context.
   */
  public PsiElement getContainer(PsiElement context) {
    return PhpSuppressionUtil.findEnclosingSuppressibleElement(context);
  }
}
