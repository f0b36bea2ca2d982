package com.jetbrains.php.lang.inspections.suppression;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class PhpSuppressForStatementCommentFix extends AbstractPhpSuppressFix {
  public PhpSuppressForStatementCommentFix(String actionShortName) {
    super(idToActionShortName(actionShortName), false);
  }

  @Override
  @NotNull
  public String getText() {
    return "Suppress for statement";
  }

  @Override
  protected PsiElement getContainer(PsiElement context) {
    // The element found here is where the doc comment gets placed.
    return PhpSuppressionUtil.findEnclosingSuppressibleElement(context);
  }
}
