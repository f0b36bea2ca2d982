/*
 * Flags PHP division and modulo expressions whose right operand is a literal zero, a quoted zero
 * string or the constant false. The visitor checks the operator token and bounds the operand's
 * text length. It then calls isZero, which picks a case from the operand's node type and hands
 * numeric or quoted text to isZeroRegexp. Matching uses whole-string patterns of zero digits over
 * a time-limited character sequence.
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

/**
 *
 * Finds possible division or modulo by zero
 */
public class PhpDivisionByZeroInspection extends PhpInspection {
  /**
   * Bounds both the operand text length accepted by the visitor and each run of zeros the patterns
   * accept.
   */
  private static final int MAX_NUMBER_OF_CHARS_TO_PARSE = 10;
  /**
   * Optional sign, optional hex or binary prefix, then one to ten zeros: "0", "-00" and "0x0"
   * match, while "0x1" does not.
   */
  private static final Pattern INTEGER = Pattern.compile("[+-]?(0[x|X]|0[b|B])?0{1," + MAX_NUMBER_OF_CHARS_TO_PARSE + "}");
  /**
   * Zeros, a dot, then zeros, each run one to ten long, as in "0.0" or "+00.000"; ".0", "0." and
   * "0.01" do not match.
   */
  private static final Pattern FLOAT = Pattern.compile("[+-]?0{1," + MAX_NUMBER_OF_CHARS_TO_PARSE + "}\\.0{1," + MAX_NUMBER_OF_CHARS_TO_PARSE + "}");
  /**
   * The string variants put a quote character on each side of the numeric pattern, so the literal
   * is matched with its quotes, as in '0' or "0.0".
   */
  private static final Pattern INTEGER_STR = Pattern.compile("[\"|']" + INTEGER.pattern() + "[\"|']");
  private static final Pattern FLOAT_STR = Pattern.compile("[\"|']" + FLOAT.pattern() + "[\"|']");
  /**
   * Milliseconds each regex match may run before the bombed sequence aborts it by throwing.
   */
  private static final int DELAY = 1000;

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpBinaryExpression(BinaryExpression expression) {
        // check only for division and remainder operands
        PsiElement operation = expression.getOperation();
        // A missing operation gives a null type, which fails both equals tests below.
        IElementType operationType = operation != null ? operation.getNode().getElementType() : null;
        if (PhpTokenTypes.opDIV.equals(operationType)
            || PhpTokenTypes.opREM.equals(operationType)) {
          // get right operand
          PsiElement rightOperand = expression.getRightOperand();
          // The length must be below 10, so operands of up to 9 characters such as "0.0" or
          // "000000000" reach isZero; longer ones are never parsed.
          if (
              rightOperand != null
                  // optimization for large expressions!
                  && rightOperand.getTextRange().getLength() < MAX_NUMBER_OF_CHARS_TO_PARSE //only if length is small enough
                  && isZero(rightOperand)) {
            holder.registerProblem(expression, PhpBundle.message("inspection.division.by.zero"));
          }
        }
      }
    };

    return visitor;
  }

  /**
   * @param element to check
   * @return <tt>true</tt> if specified element is string constant, integer or float zero or boolean {@code false}
   * (otherwise {@code false} is returned)
   */
  public static boolean isZero(@NotNull PsiElement element) {
    ASTNode elementNode = element.getNode();
    IElementType elementType = elementNode.getElementType();

    // For an infix expression the last child is inspected instead, and every test below works on
    // that child.
    if (elementType == PhpElementTypes.INFIX_EXPRESSION) {
      PsiElement temp = element.getLastChild();
      if (temp == null){
        return false;
      } else {
        elementNode = temp.getNode();
        element = temp;
        elementType = elementNode.getElementType();
      }
    }

    // Each recognised form needs a first child node; without one the method falls through to
    // false.
    ASTNode childNode = elementNode.getFirstChildNode();
    if (childNode != null) {
      IElementType childNodeType = childNode.getElementType();
      if (PhpElementTypes.NUMBER == elementType) {
        // The whole number text is matched, so "0" or "0.00" count as zero while "0.01" or "1e0"
        // do not.
        return isZeroRegexp(elementNode.getText(), false);
      } else if (PhpElementTypes.STRING == elementType
          && (PhpTokenTypes.STRING_LITERAL == childNodeType || PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE == childNodeType)) {
        String childNodeString = childNode.getText();
        // Only the first child's text, quotes included, is matched against the quoted patterns.
        return isZeroRegexp(childNodeString, true);
      } else if (PhpElementTypes.CONSTANT_REF == elementType) {
        // A constant reference counts as zero only when it is false; true, null and other
        // constants do not.
        if (PhpLangUtil.isFalse((ConstantReference) element)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * isStringLiteral selects the quoted patterns; each alternative wraps the input in a fresh
   * bombed sequence, so each pattern gets its own DELAY budget.
   */
  public static boolean isZeroRegexp(String arg, boolean isStringLiteral) {
    if (isStringLiteral) {
      return INTEGER_STR.matcher(StringUtil.newBombedCharSequence(arg, DELAY)).matches() || FLOAT_STR.matcher(StringUtil.newBombedCharSequence(arg, DELAY)).matches();
    } else {
      return INTEGER.matcher(StringUtil.newBombedCharSequence(arg, DELAY)).matches() || FLOAT.matcher(StringUtil.newBombedCharSequence(arg, DELAY)).matches();
    }

  }
}
