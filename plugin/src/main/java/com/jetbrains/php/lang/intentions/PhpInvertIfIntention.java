package com.jetbrains.php.lang.intentions;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers of the intention that inverts an if statement.
 */
public final class PhpInvertIfIntention {
  private PhpInvertIfIntention() {
  }

  /**
   * The single statement of a branch body: the only statement of a group, null for a group with
   * none or several, and any other statement itself.
   */
  public static @Nullable PsiElement getOnlyStatement(@Nullable PsiElement body) {
    return body instanceof GroupStatement ? ((GroupStatement)body).getOnlyStatement() : body;
  }
}
