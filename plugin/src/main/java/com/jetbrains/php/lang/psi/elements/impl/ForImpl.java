/*
 * Splits the header of a PHP for loop into its three clause lists by finding the parenthesis and
 * semicolon tokens among the node's children and collecting the PHP elements between them. Initial
 * expressions lie between `(` and the first `;` or `)`, conditions lie between the first `;` and
 * the next `;` or `)`, and repeated expressions lie between the second `;` and `)`. A missing
 * bounding token makes the method return an empty array rather than null.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.BasicPhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class ForImpl extends ControlStatementImpl implements For {

  public ForImpl(ASTNode node) {
    super(node);
  }

  @Override
  public PhpPsiElement @NotNull [] getInitialExpressions() {
    PsiElement start = BasicPhpPsiUtil.getChildOfType(this, PhpTokenTypes.chLPAREN);
    if (start != null) {
      // Accepting `)` as the end as well keeps a header without semicolons usable, so `for ($i =
      // 0)` still yields `$i = 0`.
      PsiElement endRange = BasicPhpPsiUtil.findNextSiblingOfAnyType(start, PhpTokenTypes.opSEMICOLON,
                                                                     PhpTokenTypes.chRPAREN);
      if (endRange != null) {
        return BasicPhpPsiUtil.getPhpPsiElementsInRange(start, endRange);
      }
    }
    return PhpPsiElement.EMPTY_ARRAY;
  }

  @Override
  public PhpPsiElement @NotNull [] getConditionalExpressions() {
    // The first semicolon opens the condition clause, and either the next semicolon or `)` closes
    // it.
    PsiElement startRange = BasicPhpPsiUtil.getChildOfType(this, PhpTokenTypes.opSEMICOLON);
    if (startRange != null) {
      PsiElement endRange = BasicPhpPsiUtil.findNextSiblingOfAnyType(startRange, PhpTokenTypes.opSEMICOLON, PhpTokenTypes.chRPAREN);
      if (endRange != null) {
        return BasicPhpPsiUtil.getPhpPsiElementsInRange(startRange, endRange);
      }
      return PhpPsiElement.EMPTY_ARRAY;
    }
    return PhpPsiElement.EMPTY_ARRAY;
  }

  @Override
  public PhpPsiElement @NotNull [] getRepeatedExpressions() {
    // For `for ($i = 0; $i < $n; $i++)` the range runs from the second `;` to `)` and yields
    // `$i++`.
    PsiElement first = BasicPhpPsiUtil.getChildOfType(this, PhpTokenTypes.opSEMICOLON);
    if (first != null) {
      PsiElement second = BasicPhpPsiUtil.getChildOfType(this, PhpTokenTypes.opSEMICOLON, first);
      if (second != null) {
        PsiElement end = BasicPhpPsiUtil.getChildOfType(this, PhpTokenTypes.chRPAREN, second);
        if (end != null) {
          return BasicPhpPsiUtil.getPhpPsiElementsInRange(second, end);
        }
        return PhpPsiElement.EMPTY_ARRAY;
      }
      return PhpPsiElement.EMPTY_ARRAY;
    }
    return PhpPsiElement.EMPTY_ARRAY;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpFor(this);
  }
}
