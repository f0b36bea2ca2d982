/*
 * Flags / and % expressions whose right operand is a literal zero. The visitor first filters
 * binary expressions by operator and by the operand's text length. isZero then classifies the
 * operand by its PSI element type: numbers and quoted strings go through the isZeroRegexp
 * patterns, and a reference to the constant false also counts as zero.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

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
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class PhpDivisionByZeroInspection extends PhpInspection {
  /**
   * Operands of 10 or more characters are skipped before any regex runs.
   */
  private static final int MAX_NUMBER_OF_CHARS_TO_PARSE = 10;
  /**
   * Matches zero integers in decimal, hex or binary form with an optional sign, such as "0",
   * "-00", "0x0" or "0b000", with at most ten zeros.
   */
  private static final Pattern INTEGER = Pattern.compile("[+-]?(0x|0b)?0{1,10}");
  /**
   * Matches zero floats with digits on both sides of the point, such as "0.0" or "+00.000"; "0."
   * and ".0" do not match.
   */
  private static final Pattern FLOAT = Pattern.compile("[+-]?0{1,10}\\.0{1,10}");
  /**
   * Time limit in milliseconds for each regex match, applied through the bombed char sequence in
   * isZeroRegexp.
   */
  private static final int DELAY = 1000;

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    PsiElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpBinaryExpression(BinaryExpression expression) {
        IElementType operationType = expression.getOperationType();
        if (PhpTokenTypes.opDIV.equals(operationType) || PhpTokenTypes.opREM.equals(operationType)) {
          final PsiElement rightOperand = expression.getRightOperand();
          if (rightOperand != null && rightOperand.getTextRange().getLength() < MAX_NUMBER_OF_CHARS_TO_PARSE && isZero(rightOperand)) {
            holder.registerProblem(expression, PhpBundle.message("inspection.division.by.zero"));
          }
        }
      }
    };
    return visitor;
  }

  public static boolean isZero(@NotNull PsiElement element) {
    ASTNode elementNode = element.getNode();
    IElementType elementType = elementNode.getElementType();
    // For an infix expression, its last child is examined instead of the whole expression. If it
    // has no children, the operand is not treated as zero.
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
      // The whole number text goes to the patterns, so a literal like 0x0 is caught along with 0.
      if (PhpElementTypes.NUMBER == elementType) {
        return isZeroRegexp(elementNode.getText());
      }
      else if (PhpElementTypes.STRING == elementType && (PhpTokenTypes.chLDOUBLE_QUOTE.equals(childNodeType) ||
                                                         PhpTokenTypes.chLSINGLE_QUOTE.equals(childNodeType))) {
        // For a quoted string, the node after the opening quote holds the contents, so '0' and
        // "0.0" are tested as 0 and 0.0.
        childNode = childNode.getTreeNext();
        String childNodeString = childNode.getText();
        return isZeroRegexp(childNodeString);
      }

    }
    // false counts as zero because PHP converts it to 0 in arithmetic.
    if (PhpElementTypes.CONSTANT_REF == elementType && element instanceof ConstantReference && PhpLangUtil.isFalse
      ((ConstantReference) element)) {
      return true;
    }
    return false;
  }

  public static boolean isZeroRegexp(String arg) {
    // Each pattern gets its own wrapped sequence, and the whole text must match, so "0.5" and
    // "00x0" both give false.
    return INTEGER.matcher(StringUtil.newBombedCharSequence(arg, DELAY)).matches() ||
           FLOAT.matcher(StringUtil.newBombedCharSequence(arg, DELAY)).matches();
  }
}
