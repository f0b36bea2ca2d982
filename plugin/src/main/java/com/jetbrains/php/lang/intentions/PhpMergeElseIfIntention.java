package com.jetbrains.php.lang.intentions;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.If;
import org.jetbrains.annotations.NotNull;

/**
 * Helpers of the intention that merges an else holding a single if into an elseif.
 */
public final class PhpMergeElseIfIntention {
  private PhpMergeElseIfIntention() {
  }

  /**
   * The last branch of an if statement: its else, else its last elseif, else the if itself.
   */
  public static @NotNull PsiElement getLastBranch(@NotNull If ifStatement, ElseIf @NotNull [] elseIfBranches) {
    Else elseBranch = ifStatement.getElseBranch();
    if (elseBranch != null) return elseBranch;
    return elseIfBranches.length > 0 ? elseIfBranches[elseIfBranches.length - 1] : ifStatement;
  }
}
