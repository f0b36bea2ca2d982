package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import org.jetbrains.annotations.NotNull;

/**
 * Helpers shared by the inspections on braces around control statement bodies.
 */
public final class PhpStatementWithoutBracesInspection {
  private PhpStatementWithoutBracesInspection() {
  }

  /**
   * The keyword a control statement starts with, such as if, else, foreach or while, for messages.
   */
  public static @NotNull String toString(@NotNull PsiElement statement) {
    PsiElement first = statement.getFirstChild();
    return first != null ? first.getText() : statement.getText();
  }

  /**
   * Whether a group statement is written in braces, not in the colon syntax closed by endif and
   * its kin.
   */
  public static boolean groupStatementWithBraces(@NotNull PsiElement groupStatement) {
    return PhpPsiUtil.isOfType(groupStatement.getFirstChild(), PhpTokenTypes.chLBRACE);
  }

  /**
   * The range of the braced body within the control statement that holds it.
   */
  public static @NotNull TextRange createRangeToHighlight(@NotNull PsiElement groupStatement) {
    return groupStatement.getTextRangeInParent();
  }
}
