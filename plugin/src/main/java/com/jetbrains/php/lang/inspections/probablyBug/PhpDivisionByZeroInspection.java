/*
 * Reports PHP `/` and `%` expressions whose right operand is a literal zero. Integer and float
 * literals count, as do quoted strings whose text is such a number, and the constant false. The
 * right operand's text must be shorter than the length limit, and zero is recognised by full regex
 * matches run under a time budget.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class PhpDivisionByZeroInspection extends PhpInspection {
  /**
   * Caps both the operand text length checked in the visitor and the run of zeros each pattern
   * accepts.
   */
  private static final int MAX_NUMBER_OF_CHARS_TO_PARSE = 10;
  /**
   * Matches an optional sign, an optional `0x` or `0b` prefix, and 1 to 10 zeros, so `-0x000`
   * matches but `0x` alone does not.
   */
  private static final Pattern INTEGER = Pattern.compile("[+-]?(0x|0b)?0{1," + MAX_NUMBER_OF_CHARS_TO_PARSE + "}");
  /**
   * Needs zeros on both sides of the dot, so `+00.000` matches while `0.` and `.0` do not.
   */
  private static final Pattern FLOAT = Pattern.compile("[+-]?0{1," + MAX_NUMBER_OF_CHARS_TO_PARSE + "}\\.0{1," + MAX_NUMBER_OF_CHARS_TO_PARSE + "}");
  /**
   * Time budget handed to the bombed char sequences, which abort a regex match that runs past it.
   */
  private static final int DELAY = 1000;

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpBinaryExpression(BinaryExpression expression) {
        IElementType operationType = expression.getOperationType();
        if (PhpTokenTypes.opDIV.equals(operationType) || PhpTokenTypes.opREM.equals(operationType)) {
          PsiElement rightOperand = expression.getRightOperand();
          // Long operands are skipped entirely; `0.00000000` has 10 characters and is therefore
          // not checked.
          if (rightOperand != null && rightOperand.getTextRange().getLength() < MAX_NUMBER_OF_CHARS_TO_PARSE) {
            if (isZero(rightOperand)) {
              holder.registerProblem(expression, PhpBundle.message("inspection.division.by.zero"));
            }
          }
        }
      }
    };
  }

  public static boolean isZero(@NotNull PsiElement element) {
    ASTNode elementNode = element.getNode();
    IElementType elementType = elementNode.getElementType();
    // An operand of infix type is judged by its last child, so only its trailing part is tested
    // for zero.
    if (elementType == PhpElementTypes.INFIX_EXPRESSION) {
      PsiElement temp = element.getLastChild();
      if (temp == null) {
        return false;
      }
      elementNode = temp.getNode();
      elementType = elementNode.getElementType();
    }
    ASTNode childNode = elementNode.getFirstChildNode();
    if (childNode != null) {
      IElementType childNodeType = childNode.getElementType();
      if (PhpElementTypes.NUMBER == elementType) {
        return isZeroRegexp(PhpPsiUtil.getLiteralText(elementNode.getPsi()));
      }
      else if (PhpElementTypes.STRING == elementType &&
               (PhpTokenTypes.chLDOUBLE_QUOTE == childNodeType || PhpTokenTypes.chLSINGLE_QUOTE == childNodeType)) {
        childNode = childNode.getTreeNext();
        String childNodeString = childNode.getText();
        return isZeroRegexp(childNodeString);
      }
    }
    // Reached when no literal branch returned; only a constant reference that is false counts as
    // zero here.
    return PhpElementTypes.CONSTANT_REF == elementType && PhpLangUtil.isFalse(element);
  }

  public static boolean isZeroRegexp(String arg) {
    // Both patterns must match the whole text, so `10` or `0.5` are not zero.
    return INTEGER.matcher(StringUtil.newBombedCharSequence(arg, DELAY)).matches() ||
           FLOAT.matcher(StringUtil.newBombedCharSequence(arg, DELAY)).matches();
  }
}
