/*
 * Converts a bracket array [...] back into array(...). It gives the base class the offsets of the
 * opening and closing brackets and the replacement strings "array(" and ")". Offered only for
 * short-syntax arrays, and only while the PHP code style setting
 * FORCE_SHORT_DECLARATION_ARRAY_STYLE is off.
 */
package com.jetbrains.php.lang.intentions.array;

import com.intellij.lang.ASTNode;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;

import org.jetbrains.annotations.NotNull;

public class PhpConvertToTraditionalArraySyntaxIntention extends PhpConvertArraySyntaxBase{
  public static final String NAME = "Convert Array Syntax To Traditional";
  public static final String TEXT = PhpBundle.message("intention.convert.to.traditional.syntax");

  private static final String CLOSE_ARRAY = ")";
  private static final String OPEN_ARRAY_DECLARATION = "array(";

  /**
   * The project's PHP code style is read on every call, so a change to the setting takes effect at
   * the next availability check.
   */
  @Override
  boolean isAvailable(ArrayCreationExpression expression) {
    final PhpCodeStyleSettings myPhpCodeStyleSettings = CodeStyleSettingsManager.getSettings(expression.getProject()).getCustomSettings(PhpCodeStyleSettings.class);
    return expression.isShortSyntax() && !myPhpCodeStyleSettings.FORCE_SHORT_DECLARATION_ARRAY_STYLE;
  }

  @Override
  public int getLeftStartOffset(ArrayCreationExpression arrayCreationExpression) {
    final ASTNode lBracketNode = arrayCreationExpression.getNode().findChildByType(PhpTokenTypes.chLBRACKET);
    if (lBracketNode != null) {
      return lBracketNode.getTextRange().getStartOffset();
    }
    return -1;
  }

  /**
   * Uses the same bracket token as getLeftStartOffset, so only the one-character bracket is
   * replaced. For [1] at offset 4, left and right are 4 and 5 and getEndOffset gives 6; after the
   * text grows by five, the closing bracket is replaced at 11.
   */
  @Override
  public int getRightStartOffset(ArrayCreationExpression arrayCreationExpression) {
    final ASTNode lBracketNode = arrayCreationExpression.getNode().findChildByType(PhpTokenTypes.chLBRACKET);
    if (lBracketNode != null) {
      return lBracketNode.getTextRange().getEndOffset();
    }
    return -1;
  }

  @Override
  public int getEndOffset(ArrayCreationExpression arrayCreationExpression) {
    final ASTNode rBracketNode = arrayCreationExpression.getNode().findChildByType(PhpTokenTypes.chRBRACKET);
    if (rBracketNode != null) {
      return rBracketNode.getTextRange().getStartOffset();
    }
    return -1;
  }

  @Override
  public String openStringToInsert() {
    return OPEN_ARRAY_DECLARATION;
  }

  @Override
  String closeStringToInsert() {
    return CLOSE_ARRAY;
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
        String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/intentions/array/PhpConvertToTraditionalArraySyntaxIntention", "getText"));
    }
    return s;
  }

}
