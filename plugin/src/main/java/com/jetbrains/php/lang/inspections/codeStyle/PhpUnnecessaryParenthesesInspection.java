package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Tells whether parentheses around an expression change nothing: the expression is an operand
 * that binds on its own, or it stands where any expression fits whole, or it is a binary operand
 * whose operator binds tighter than the one around it.
 */
public class PhpUnnecessaryParenthesesInspection {
  /**
   * Binary operators from loosest to tightest, the PHP 8 order; `**` and `??` group to the right.
   */
  private static final Map<IElementType, Integer> PRECEDENCE = new HashMap<>();

  static {
    IElementType[][] levels = {
      {PhpTokenTypes.opLIT_OR}, {PhpTokenTypes.opLIT_XOR}, {PhpTokenTypes.opLIT_AND},
      {PhpTokenTypes.opCOALESCE}, {PhpTokenTypes.opOR}, {PhpTokenTypes.opAND},
      {PhpTokenTypes.opBIT_OR}, {PhpTokenTypes.opBIT_XOR}, {PhpTokenTypes.opBIT_AND},
      {PhpTokenTypes.opEQUAL, PhpTokenTypes.opNOT_EQUAL, PhpTokenTypes.opIDENTICAL, PhpTokenTypes.opNOT_IDENTICAL, PhpTokenTypes.opSPACESHIP},
      {PhpTokenTypes.opLESS, PhpTokenTypes.opLESS_OR_EQUAL, PhpTokenTypes.opGREATER, PhpTokenTypes.opGREATER_OR_EQUAL},
      {PhpTokenTypes.opCONCAT}, {PhpTokenTypes.opSHIFT_LEFT, PhpTokenTypes.opSHIFT_RIGHT},
      {PhpTokenTypes.opPLUS, PhpTokenTypes.opMINUS}, {PhpTokenTypes.opMUL, PhpTokenTypes.opDIV, PhpTokenTypes.opREM},
      {PhpTokenTypes.kwINSTANCEOF}, {PhpTokenTypes.opEXP}};
    for (int i = 0; i < levels.length; i++) {
      for (IElementType type : levels[i]) {
        PRECEDENCE.put(type, i);
      }
    }
  }

  public static boolean isParensUnnecessary(@NotNull ParenthesizedExpression parenthesized) {
    PsiElement inner = parenthesized.getArgument();
    if (inner == null) return false;
    if (inner instanceof Variable || inner instanceof ConstantReference || inner instanceof StringLiteralExpression ||
        inner instanceof FunctionReference || inner instanceof FieldReference || inner instanceof ArrayAccessExpression ||
        inner instanceof ParenthesizedExpression) {
      return true;
    }
    PsiElement parent = parenthesized.getParent();
    if (parent instanceof Statement || parent instanceof PhpReturn || parent instanceof ParameterList ||
        parent instanceof ParenthesizedExpression ||
        parent instanceof AssignmentExpression && ((AssignmentExpression)parent).getValue() == parenthesized &&
        !(inner instanceof BinaryExpression && (((BinaryExpression)inner).getOperationType() == PhpTokenTypes.opLIT_OR ||
          ((BinaryExpression)inner).getOperationType() == PhpTokenTypes.opLIT_XOR ||
          ((BinaryExpression)inner).getOperationType() == PhpTokenTypes.opLIT_AND))) {
      return true;
    }
    if (parent instanceof BinaryExpression && inner instanceof BinaryExpression) {
      Integer outer = PRECEDENCE.get(((BinaryExpression)parent).getOperationType());
      IElementType innerType = ((BinaryExpression)inner).getOperationType();
      Integer own = PRECEDENCE.get(innerType);
      if (outer == null || own == null) return false;
      if (own > outer) return true;
      // Comparisons and equalities do not chain, and `**` and `??` group to the right.
      boolean leftAssociative = !own.equals(PRECEDENCE.get(PhpTokenTypes.opEQUAL)) && !own.equals(PRECEDENCE.get(PhpTokenTypes.opLESS)) &&
                                innerType != PhpTokenTypes.opEXP && innerType != PhpTokenTypes.opCOALESCE;
      if (own.equals(outer) && leftAssociative) {
        // Left-associative operators of one level group from the left, so only a left operand may
        // lose its parentheses: ($a - $b) - $c, but not $a - ($b - $c).
        return ((BinaryExpression)parent).getLeftOperand() == parenthesized;
      }
    }
    return false;
  }
}
