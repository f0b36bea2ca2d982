/*
 * Checks whether a string literal's last child token is the matching closing token: a closing
 * double quote, or the end of a heredoc. Either check returns false for a literal with no
 * children.
 */
package com.jetbrains.php.lang.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import org.jetbrains.annotations.NotNull;

public class PhpPsiValidationUtil {
  public static boolean isClosedDoubleQuotedString(@NotNull StringLiteralExpression stringLiteralExpression) {
    final PsiElement lastChild = stringLiteralExpression.getLastChild();
    if (lastChild != null) {
      // A double-quoted string still being typed, such as `"abc`, ends with some other token, so
      // this returns false.
      return lastChild.getNode().getElementType() == PhpTokenTypes.chRDOUBLE_QUOTE;
    }
    return false;
  }

  public static boolean isClosedHeredoc(@NotNull StringLiteralExpression stringLiteralExpression) {
    final PsiElement lastChild = stringLiteralExpression.getLastChild();
    if (lastChild != null) {
      final IElementType type = lastChild.getNode().getElementType();
      return PhpTokenTypes.HEREDOC_END.equals(type);
    }
    return false;
  }
}
