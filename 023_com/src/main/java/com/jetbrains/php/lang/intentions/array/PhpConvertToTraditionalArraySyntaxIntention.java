/*
 * Offers to rewrite a short-syntax PHP array literal into the array(...) form. Its overrides give
 * the base class three offsets inside the literal: the start and end of the opening square bracket
 * and the start of the closing one. Each is -1 when that bracket is not a direct child of the
 * literal. They also give the texts "array(" and ")" to put in.
 */
package com.jetbrains.php.lang.intentions.array;

import com.intellij.lang.ASTNode;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;

import org.jetbrains.annotations.NotNull;

public class PhpConvertToTraditionalArraySyntaxIntention extends PhpConvertArraySyntaxBase {
  public static final String NAME = "Convert Array Syntax To Traditional";
  public static final String TEXT = PhpBundle.message("intention.convert.to.traditional.syntax");
  private static final String CLOSE_ARRAY = ")";
  private static final String OPEN_ARRAY_DECLARATION = "array(";


  @Override
  boolean isAvailable(ArrayCreationExpression expression) {
    // The intention is offered only for short syntax, and only while the project code style's
    // FORCE_SHORT_DECLARATION_ARRAY_STYLE flag is off.
    PhpCodeStyleSettings myPhpCodeStyleSettings = CodeStyleSettingsManager.getSettings(expression.getProject()).getCustomSettings(PhpCodeStyleSettings.class);
    return expression.isShortSyntax() && !myPhpCodeStyleSettings.FORCE_SHORT_DECLARATION_ARRAY_STYLE;
  }

  @Override
  public int getLeftStartOffset(ArrayCreationExpression expression) {
    // findChildByType looks only at direct children of the literal. For "[1, 2]" starting at
    // offset 10, this gives 10, the right start gives 11 and the end offset gives 15.
    ASTNode lBracketNode = expression.getNode().findChildByType(PhpTokenTypes.chLBRACKET);

    if (lBracketNode != null) {
      return lBracketNode.getTextRange().getStartOffset();
    }

    return -1;
  }

  @Override
  public int getRightStartOffset(ArrayCreationExpression expression) {
    ASTNode lBracketNode = expression.getNode().findChildByType(PhpTokenTypes.chLBRACKET);

    if (lBracketNode != null) {
      return lBracketNode.getTextRange().getEndOffset();
    }
    return -1;
  }

  @Override
  public int getEndOffset(ArrayCreationExpression expression) {
    // This is the start of the closing bracket, so the elements between the brackets lie between
    // the right start and this offset.
    ASTNode rBracketNode = expression.getNode().findChildByType(PhpTokenTypes.chRBRACKET);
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

  @NotNull
  @Override
  public String getText() {
    return TEXT;
  }
}
