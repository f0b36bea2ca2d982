/*
 * File-wide quick fix for one caller-given inspection ID, which goes to the base class with a
 * false flag.
 */
package com.jetbrains.php.lang.inspections.suppression;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class PhpSuppressForFileCommentFix extends AbstractPhpSuppressFix {
  public static final String NAME = "Suppress for file";

  public PhpSuppressForFileCommentFix(String ID) {
    // The all-inspections fix sets this same flag to true.
    super(ID, false);
  }

  @NotNull
  @Override
  public String getText() {
    return NAME;
  }

  @Override
  public PsiElement getContainer(PsiElement context) {
    return context.getContainingFile();
  }
}
