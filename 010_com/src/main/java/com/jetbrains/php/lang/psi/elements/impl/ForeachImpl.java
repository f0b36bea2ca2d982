/*
 * Gives access to the parts of a PHP foreach loop by finding the `as` keyword among the node's
 * children and reading the elements around it. The iterated expression is the element before `as`.
 * The key is the variable right after `as`, and only when a `=>` token is present. The value is
 * the last expression in the header, found by scanning backwards until `as`. getVariables collects
 * the Variable siblings after the first child, and every accessor re-scans the children on each
 * call instead of caching.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.BasicPhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ForeachImpl extends ControlStatementImpl implements ForeachStatement {

  public ForeachImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @Nullable PhpPsiElement getArray() {
    PsiElement stub = BasicPhpPsiUtil.getChildOfType(this, PhpTokenTypes.kwAS);
    // Without an `as` token, as in incomplete code, the first PSI child is taken as the iterated
    // expression.
    return stub == null ? getFirstPsiChild() : BasicPhpPsiUtil.findPrevPhpPsiElement(stub);
  }

  @Override
  public @Nullable Variable getKey() {
    PsiElement as = BasicPhpPsiUtil.getChildOfType(this, PhpTokenTypes.kwAS);
    PsiElement opHashArray = BasicPhpPsiUtil.getChildOfType(this, PhpTokenTypes.opHASH_ARRAY);
    if (as != null && opHashArray != null) {
      PhpPsiElement leftElement = BasicPhpPsiUtil.findNextPhpPsiElement(as);
      PsiElement prevLeftElement = BasicPhpPsiUtil.getPrevSiblingIgnoreWhitespace(leftElement, true);
      // The key must sit right after `as`, optionally behind a `&`. If any other token precedes
      // it, the element cannot be the key, so null is returned.
      if (prevLeftElement != null && !as.equals(prevLeftElement) && !BasicPhpPsiUtil.isOfType(prevLeftElement, PhpTokenTypes.opBIT_AND)) {
        return null;
      }
      PhpPsiElement rightElement = leftElement != null ? leftElement.getNextPsiSibling() : null;
      // The key side must be a variable followed by a value part, so "as $k => $v" and
      // "as $k => list(...)" yield $k, while any other expression as the key yields null.
      if (rightElement != null && leftElement instanceof Variable) {
        return (Variable)leftElement;
      }
    }
    return null;
  }

  @Override
  public @Nullable Variable getValue() {
    // tryCast yields null when the value is not a plain variable, for example a list(...)
    // destructuring.
    return ObjectUtils.tryCast(getValueExpression(), Variable.class);
  }

  @Override
  public @Nullable PhpExpression getValueExpression() {
    PsiElement as = BasicPhpPsiUtil.getChildOfType(this, PhpTokenTypes.kwAS);
    if (as == null) {
      return null;
    }
    // When the last child is the loop body, the scan steps over it so that it starts inside the
    // header. In `foreach ($a as $v) {}` it then passes `)` and stops at $v.
    PsiElement child = getLastChild();
    if (child instanceof Statement) {
      child = child.getPrevSibling();
    }
    while (child != null) {
      // Reaching `as` before any expression means the value part is missing, so null is returned.
      if (child == as) {
        return null;
      }
      if (child instanceof PhpExpression) {
        return (PhpExpression)child;
      }
      child = child.getPrevSibling();
    }

    return null;
  }

  @Override
  public @NotNull List<Variable> getVariables() {
    PhpPsiElement expr = getFirstPsiChild();
    List<Variable> result = new ArrayList<>();
    // The first PSI child is the iterated expression and is skipped, so `foreach ($items as $k =>
    // $v)` yields [$k, $v] without $items.
    expr = expr != null ? expr.getNextPsiSibling() : null;
    while (expr != null) {
      if (expr instanceof Variable) {
        result.add((Variable)expr);
      }
      expr = expr.getNextPsiSibling();
    }
    return result;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpForeach(this);
  }
}
