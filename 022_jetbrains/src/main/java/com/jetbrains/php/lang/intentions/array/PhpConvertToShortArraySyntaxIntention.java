/*
 * Converts a PHP array written as array(...) into the bracket form [...]. isAvailable gates the
 * action on the file, the project language level and the expression's current syntax. The three
 * offset methods locate the keyword and the parentheses, and the base class replaces the span from
 * the keyword through the opening parenthesis with "[" and the closing parenthesis with "]".
 */
package com.jetbrains.php.lang.intentions.array;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;

import org.jetbrains.annotations.NotNull;

public class PhpConvertToShortArraySyntaxIntention extends PhpConvertArraySyntaxBase {

  public static final String NAME = "Convert Array Syntax To Short";
  public static final String TEXT = PhpBundle.message("intention.convert.to.short.syntax");
  public static final String OPEN_SQUARE_BRACKET = "[";
  public static final String CLOSE_SQUARE_BRACKET = "]";

  /**
   * Offered only in writable PHP files, and only when the project's configured language level
   * supports short array syntax and the expression is not already short.
   */
  @Override
  boolean isAvailable(ArrayCreationExpression expression) {
    PsiFile file = expression.getContainingFile();

    if (!(file instanceof PhpFile)) {
      return false;
    }

    if (!file.isWritable()) {
      return false;
    }
    PhpLanguageLevel preferableLanguageLevel = PhpProjectConfigurationFacade.getInstance(expression.getProject()).getLanguageLevel();

    return isAvailableOnArrayExpression(preferableLanguageLevel, expression);
  }

  public static boolean isAvailableOnArrayExpression(PhpLanguageLevel preferableLanguageLevel, ArrayCreationExpression expression) {
    return preferableLanguageLevel.hasFeature(PhpLanguageFeature.SHORT_ARRAY_SYNTAX) && !expression.isShortSyntax();
  }

  /**
   * For array (1) at offset 0 this returns 0, getRightStartOffset returns 7 (past the parenthesis,
   * so the space is replaced too) and getEndOffset returns 8. A -1 from any of them means the
   * token is missing, and the base class then skips the edit.
   */
  @Override
  public int getLeftStartOffset(ArrayCreationExpression arrayCreationExpression) {
    final ASTNode kwArrayNode = arrayCreationExpression.getNode().findChildByType(PhpTokenTypes.kwARRAY);
    if (kwArrayNode != null) {
      return kwArrayNode.getTextRange().getStartOffset();
    }
    return -1;
  }

  @Override
  public int getRightStartOffset(ArrayCreationExpression arrayCreationExpression) {
    final ASTNode lParenNode = arrayCreationExpression.getNode().findChildByType(PhpTokenTypes.chLPAREN);
    if (lParenNode != null) {
      return lParenNode.getTextRange().getEndOffset();
    }
    return -1;
  }

  @Override
  public int getEndOffset(ArrayCreationExpression arrayCreationExpression) {
    final ASTNode rParenNode = arrayCreationExpression.getNode().findChildByType(PhpTokenTypes.chRPAREN);
    if (rParenNode != null) {
      return rParenNode.getTextRange().getStartOffset();
    }
    return -1;
  }

  @Override
  public String openStringToInsert() {
    return OPEN_SQUARE_BRACKET;
  }

  @Override
  String closeStringToInsert() {
    return CLOSE_SQUARE_BRACKET;
  }

  /**
   * Throws IllegalStateException when the bundle lookup gave null, so callers never receive a null
   * label.
   */
  @NotNull
  public String getText() {
    String s = TEXT;
    if (s == null) {
      throw new IllegalStateException(
        String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/intentions/array/PhpConvertToShortArraySyntaxIntention", "getText"));
    }
    return s;
  }
}
