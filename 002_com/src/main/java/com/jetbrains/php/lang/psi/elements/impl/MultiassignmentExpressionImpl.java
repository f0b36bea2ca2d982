/*
 * Models a PHP destructuring assignment such as list($a, $b) = $x or [$a, 'k' => $b] = $x,
 * exposing its targets and the assigned value. The public getVariables picks the array literal
 * when it is the first child, and otherwise the expression itself. It passes that node to
 * getChildren, which gathers the raw target nodes, and the private getVariables then unwraps each
 * one to the target expression. getParameters and getParameter expose the same list by index, and
 * getUnpackedVariablesFromMultiAssignment flattens nested patterns into leaf targets.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MultiassignmentExpressionImpl extends PhpLanguageConstructImpl implements MultiassignmentExpression {

  public MultiassignmentExpressionImpl(ASTNode astNode) {
    super(astNode);
  }

  @Override
  public @NotNull List<PhpPsiElement> getVariables() {
    PhpPsiElement mayBeArray = getFirstPsiChild();

    // The short form [$a, $b] = ... keeps its targets inside the array literal; the list(...) form
    // keeps them as direct children ahead of '='.
    return getVariables(mayBeArray instanceof ArrayCreationExpression ? mayBeArray : this);
  }

  private static @NotNull List<PhpPsiElement> getVariables(PsiElement expression) {
    // Keyed entries give their value part, so 'k' => $b yields $b; other entries give their first
    // PSI child, so an ARRAY_VALUE wrapping $a yields $a. select drops results that are null or
    // not PhpPsiElement.
    return StreamEx.of(getChildren(expression))
      .map(e -> e instanceof ArrayHashElement hash ? hash.getValue() : e.getFirstPsiChild())
      .select(PhpPsiElement.class)
      .collect(Collectors.toList());
  }

  public static List<PhpPsiElement> getChildren(PsiElement expression) {
    List<PhpPsiElement> result = new ArrayList<>();

    if (expression instanceof ArrayCreationExpression array) {

      // Keyed entries are all added before the positional ARRAY_VALUE children, so both ['k' =>
      // $a, $b] and [$b, 'k' => $a] give $a, $b rather than source order.
      for (ArrayHashElement element : array.getHashElements()) {
        result.add(element);
      }

      PhpPsiUtil.getChildren(expression, child -> PhpPsiUtil.isOfType(child, PhpElementTypes.ARRAY_VALUE))
        .forEach((e) -> result.add((PhpPsiElement)e));
    }
    else {

      PsiElement anchor = expression.getFirstChild();

      // Collect the assignment targets that precede the '=' operator
      while (anchor != null && !PhpPsiUtil.isOfType(anchor, PhpTokenTypes.opASGN)) {
        if (anchor instanceof PhpPsiElement) {
          if (anchor instanceof ArrayHashElement) {
            ContainerUtil.addIfNotNull(result, (ArrayHashElement)anchor);
          }
          else if (PhpPsiUtil.isOfType(anchor.getFirstChild(), PhpTokenTypes.kwLIST)) {
            // A nested list(...) is flattened in place by recursion; it has no '=' of its own, so
            // the recursive walk runs to its last child.
            result.addAll(getChildren(anchor));
          }
          else {
            ContainerUtil.addIfNotNull(result, (PhpPsiElement)anchor);
          }
        }

        anchor = anchor.getNextSibling();
      }
    }


    return result;
  }

  @Override
  @Nullable
  public PhpPsiElement getVariable() {
    // There are several targets, so no single variable is reported.
    return null;
  }

  @Override
  public PhpPsiElement getValue() {
    // Null when there is no '=' token, as in incomplete code.
    PsiElement assignOperator = findChildByType(PhpTokenTypes.opASGN);
    if (assignOperator != null) {
      return PhpPsiElementImpl.findNextPhpPsiElement(assignOperator);
    }
    return null;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpMultiassignmentExpression(this);
  }

  @Override
  public @NotNull PhpType getType() {
    return PhpType.ARRAY;
  }

  @Override
  public PsiElement @NotNull [] getParameters() {
    return getVariables().toArray(PsiElement.EMPTY_ARRAY);
  }

  @Override
  public @Nullable PsiElement getParameter(int index) {
    // Negative indexes return null, and indexes past the end also fall back to null through
    // getOrElse.
    if (index < 0) {
      return null;
    }
    return ContainerUtil.getOrElse(getVariables(), index, (PhpPsiElement)null);
  }

  public static Collection<PhpPsiElement> getUnpackedVariablesFromMultiAssignment(MultiassignmentExpression multiassignmentExpression) {
    return getUnpackedVariablesFromShortMultiAssignment(multiassignmentExpression.getVariables());
  }

  private static @NotNull Collection<PhpPsiElement> getUnpackedVariablesFromShortMultiAssignment(Collection<PhpPsiElement> variables) {
    // For [[$a, $b], $c] = $x the variables are the inner array literal and $c; the literal is
    // expanded through getVariables into $a and $b, giving $a, $b, $c. ARRAY_VALUE wrappers are
    // first unwrapped to their first PSI child.
    Collection<PhpPsiElement> result = new ArrayList<>();

    for (PhpPsiElement variable : variables) {
      if (PhpPsiUtil.isOfType(variable, PhpElementTypes.ARRAY_VALUE)) {
        result.addAll(getUnpackedVariablesFromShortMultiAssignment(Collections.singleton(variable.getFirstPsiChild())));
      }
      else if (variable instanceof ArrayCreationExpression) {
        result.addAll(getUnpackedVariablesFromShortMultiAssignment(getVariables(variable)));
      }
      else {
        result.add(variable);
      }
    }

    return result;
  }
}
