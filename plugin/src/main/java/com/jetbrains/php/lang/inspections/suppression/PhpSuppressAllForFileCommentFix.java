/*
 * Quick fix labelled "Suppress all for file": it hands its base class the ID "ALL" with a true
 * flag and targets the whole file.
 */
package com.jetbrains.php.lang.inspections.suppression;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class PhpSuppressAllForFileCommentFix extends AbstractPhpSuppressFix {
  public static final String NAME = "Suppress all for file";

  public PhpSuppressAllForFileCommentFix() {
    super("ALL", true);
  }

  @NotNull
  @Override
  public String getText() {
    return NAME;
  }

  @Override
  public PsiElement getContainer(PsiElement context) {
    // Any context element maps to its containing file, however deeply nested.
    return context.getContainingFile();
  }
}
