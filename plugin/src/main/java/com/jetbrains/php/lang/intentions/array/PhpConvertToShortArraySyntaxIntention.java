/*
 * Offers to rewrite a PHP array(...) literal into square-bracket syntax. It is offered only in a
 * PhpFile, when the project language level has the short array feature, and only on a well-formed
 * long literal. Like its traditional-syntax counterpart, it supplies the base class with three
 * token offsets and the bracket strings to insert, using -1 when a token is missing.
 */
package com.jetbrains.php.lang.intentions.array;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;

import org.jetbrains.annotations.NotNull;

public class PhpConvertToShortArraySyntaxIntention extends PhpConvertArraySyntaxBase {

  public static final String NAME = "Convert Array Syntax To Short";
  public static final String TEXT = PhpBundle.message("intention.convert.to.short.syntax");
  public static final String OPEN_SQUARE_BRACKET = "[";
  public static final String CLOSE_SQUARE_BRACKET = "]";

  @Override
  boolean isAvailable(final ArrayCreationExpression expression) {
    PsiFile file = expression.getContainingFile();
    if (!(file instanceof PhpFile)) {
      return false;
    }
    // The language level comes from the project configuration, not from the file, so every file in
    // a project gets the same answer.
    PhpLanguageLevel preferableLanguageLevel = PhpProjectConfigurationFacade.getInstance(expression.getProject()).getLanguageLevel();
    return isAvailableOnArrayExpression(preferableLanguageLevel, expression);
  }

  /**
   * Being static, this check can be called with any language level and no intention instance.
   */
  public static boolean isAvailableOnArrayExpression(PhpLanguageLevel preferableLanguageLevel, ArrayCreationExpression expression) {
    return preferableLanguageLevel.hasFeature(PhpLanguageFeature.SHORT_ARRAY_SYNTAX) && !expression.isShortSyntax()
           && isValidLongArrayExpression(expression);
  }

  /**
   * All three tokens must be present: "array", then "(" after any whitespace, and ")" as the very
   * last child. For example, a literal that does not end with ")" fails here, so it is never
   * offered and the offsets below are never needed for it.
   */
  protected static boolean isValidLongArrayExpression(ArrayCreationExpression expression) {
    PsiElement firstChild = expression.getFirstChild();
    return PhpPsiUtil.isOfType(firstChild, PhpTokenTypes.kwARRAY) &&
           PhpPsiUtil.isOfType(PhpPsiUtil.getNextSiblingIgnoreWhitespace(firstChild, true), PhpTokenTypes.chLPAREN) &&
           PhpPsiUtil.isOfType(expression.getLastChild(), PhpTokenTypes.chRPAREN);
  }

  @Override
  public int getLeftStartOffset(final ArrayCreationExpression expression) {
    final PsiElement firstChild = expression.getFirstChild();
    if (PhpPsiUtil.isOfType(firstChild, PhpTokenTypes.kwARRAY)) {
      return firstChild.getTextRange().getStartOffset();
    }
    return -1;
  }

  @Override
  public int getRightStartOffset(ArrayCreationExpression expression) {
    final PsiElement firstChild = expression.getFirstChild();
    final PsiElement secondChild = PhpPsiUtil.getNextSiblingIgnoreWhitespace(firstChild, true);

    if (PhpPsiUtil.isOfType(secondChild, PhpTokenTypes.chLPAREN)) {
      return secondChild.getTextRange().getEndOffset();
    }
    return -1;
  }

  @Override
  public int getEndOffset(ArrayCreationExpression expression) {
    PsiElement lastChild = expression.getLastChild();

    if (PhpPsiUtil.isOfType(lastChild, PhpTokenTypes.chRPAREN)) {
      return lastChild.getTextRange().getStartOffset();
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

  @NotNull
  @Override
  public String getText() {
    return TEXT;
  }

}
