package com.jetbrains.php.lang.intentions;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * Replaces an if statement with a ternary expression.
 */
public final class PhpReplaceIfWithTernaryIntention {
  private PhpReplaceIfWithTernaryIntention() {
  }

  /**
   * Drops the parentheses around a freshly placed expression where no operator around it needs
   * them: as a statement, an argument or the value of an assignment. Inside any other expression
   * they stay, so the grouping is kept. Returns the element that now stands in its place.
   */
  public static @Nullable PsiElement unwrapIfNecessary(@Nullable PsiElement element) {
    if (!(element instanceof ParenthesizedExpression)) return element;
    PhpPsiElement argument = ((ParenthesizedExpression)element).getArgument();
    PsiElement parent = element.getParent();
    if (argument == null || parent instanceof PhpExpression && !(parent instanceof AssignmentExpression)) return element;
    return element.replace(argument);
  }
}
