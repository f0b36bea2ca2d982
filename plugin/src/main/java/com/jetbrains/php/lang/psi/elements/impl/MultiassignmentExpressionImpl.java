/*
 * Models a PHP destructuring assignment in either list(...) or [...] form and exposes its targets
 * and the assigned value. getVariables picks targets from the leading array literal or from direct
 * children of the target kinds, and getParameters and getParameter index into that list. The
 * static unpacking path works differently: getChildren lists raw entries before the '=' operator,
 * keyed entries included, and the recursive helper unwraps keyed entries, value wrappers and
 * nested list or array forms until only plain targets remain. getValue and getValue_2 both return
 * the element after '=', found through different lookup helpers.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MultiassignmentExpressionImpl extends PhpLanguageConstructImpl implements MultiassignmentExpression {

  public MultiassignmentExpressionImpl(ASTNode node) {
    super(node);
  }

  @Override
  @NotNull
  public List<PhpPsiElement> getVariables() {
    PhpPsiElement mayBeArray = getFirstPsiChild();
    if (mayBeArray instanceof ArrayCreationExpression) {
      // The short form keeps its targets inside an array literal; keyed values come before unkeyed
      // ARRAY_VALUE wrappers in the result.
      return getVariablesFromShortAssignment((ArrayCreationExpression)mayBeArray);
    }

    // Only direct Variable, FieldReference and ArrayAccessExpression children are taken; other
    // children are skipped.
    List children = PhpPsiUtil.getChildren(this, e -> e instanceof Variable || e instanceof FieldReference || e instanceof ArrayAccessExpression);

    return children;
  }

  @NotNull
  private static List<PhpPsiElement> getVariablesFromShortAssignment(ArrayCreationExpression mayBeArray) {
    List<PhpPsiElement> result = new ArrayList<>();
    for (ArrayHashElement element : mayBeArray.getHashElements()) {
      PhpPsiElement value = element.getValue();
      if (value != null) {
        result.add(value);
      }
    }

    PhpPsiUtil.getChildren(mayBeArray, e -> PhpPsiUtil.isOfType(e, PhpElementTypes.ARRAY_VALUE)).forEach(e -> result.add((PhpPsiElement) e));

    return result;
  }

  @Nullable
  @Override
  public PhpPsiElement getVariable() {
    // A multi-assignment has no single target, so this is always null.
    return null;
  }

  @Override
  public PhpPsiElement getValue() {
    PsiElement assignOperator = findChildByType(PhpTokenTypes.opASGN);
    if (assignOperator != null) {
      // The value is the next PHP element after the first '='; without '=' the result is null.
      return PhpPsiElementImpl.findNextPhpPsiElement(assignOperator);
    }

    return null;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpMultiassignmentExpression(this);
  }

  @NotNull
  @Override
  public PhpType getType() {
    return PhpType.ARRAY;
  }

  @Override
  public PsiElement @NotNull [] getParameters() {
    PsiElement[] elements = this.getVariables().toArray(PsiElement.EMPTY_ARRAY);

    return elements;
  }

  @Override
  public @Nullable PsiElement getParameter(int index) {
    // A negative index gives null, and an index past the end gives null through getOrElse.
    if (index < 0) {
      return null;
    }
    return ContainerUtil.getOrElse(getVariables(), index, null);
  }

  public static Collection<PhpPsiElement> getUnpackedVariablesFromMultiAssignment(MultiassignmentExpression multiassignmentExpression) {
    PhpPsiElement mayBeArray = multiassignmentExpression.getFirstPsiChild();
    // Both forms are flattened, keyed entries and nested list(...) or [...] included.
    return getUnpackedVariablesFromShortMultiAssignment(getChildren(mayBeArray instanceof ArrayCreationExpression ? mayBeArray : multiassignmentExpression));
  }

  // flattens nested list assignments like [[$a, $b], $c] or list('k' => list($a, $b), $c)
  @NotNull
  private static Collection<PhpPsiElement> getUnpackedVariablesFromShortMultiAssignment(Collection<PhpPsiElement> variables) {
    Collection<PhpPsiElement> result = new ArrayList<>();
    for (PhpPsiElement variable : variables) {
      // The branch order matters: keyed entries and nested forms must be unwrapped before the
      // final branch treats an element as a plain target.
      if (variable instanceof ArrayHashElement) {
        // A keyed entry gives the targets of its value.
        result.addAll(getUnpackedVariablesFromShortMultiAssignment(
          ContainerUtil.createMaybeSingletonList((PhpPsiElement)PhpPsiUtil.getChildOfType(variable, PhpElementTypes.ARRAY_VALUE))));
      }
      else if (variable instanceof ArrayCreationExpression || PhpPsiUtil.isOfType(variable.getFirstChild(), PhpTokenTypes.kwLIST)) {
        result.addAll(getUnpackedVariablesFromShortMultiAssignment(getChildren(variable)));
      }
      else if (PhpPsiUtil.isOfType(variable, PhpElementTypes.ARRAY_VALUE)) {
        // The wrapper's first PHP child is recursed on, so a nested list inside it is also
        // flattened; a wrapper with no such child adds nothing.
        result.addAll(getUnpackedVariablesFromShortMultiAssignment(ContainerUtil.createMaybeSingletonList(variable.getFirstPsiChild())));
      }
      else {
        result.add(variable);
      }
    }

    return result;
  }


  /**
   * Returns raw entries, not final targets; keyed entries and wrappers are left for the unpacking
   * helper to open.
   */
  public static List<PhpPsiElement> getChildren(PsiElement expression) {
    List<PhpPsiElement> result = new ArrayList<>();

    if (expression instanceof ArrayCreationExpression array) {

      // Whole ArrayHashElement entries are kept here, unlike getVariablesFromShortAssignment, so
      // the helper can reach their values.
      for (ArrayHashElement element : array.getHashElements()) {
        result.add(element);
      }

      PhpPsiUtil.getChildren(expression, child -> PhpPsiUtil.isOfType(child, PhpElementTypes.ARRAY_VALUE))
        .forEach((e) -> result.add((PhpPsiElement)e));
    }
    else {

      // Children are walked in source order, and tokens that are not PHP elements, such as commas
      // and brackets, are skipped.
      PsiElement anchor = expression.getFirstChild();

      // Collect the assignment targets that precede the '=' operator
      while (anchor != null && !PhpPsiUtil.isOfType(anchor, PhpTokenTypes.opASGN)) {
        if (anchor instanceof PhpPsiElement) {
          if (anchor instanceof ArrayHashElement) {
            ContainerUtil.addIfNotNull(result, (ArrayHashElement)anchor);
          }
          else if (PhpPsiUtil.isOfType(anchor.getFirstChild(), PhpTokenTypes.kwLIST)) {
            // Trace for list('k' => list($a, $b), $c) = $x: the walk keeps the keyed entry and $c
            // and stops at '='; the helper then opens the entry's value, whose first child is the
            // list keyword, and this method expands it to $a and $b.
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

  public PhpPsiElement getValue_2() {
    // Same result rule as getValue, but the element after '=' is found through
    // PhpPsiUtil.nextPhpPsiElement; null without '='.
    PsiElement assignOperator = findChildByType(PhpTokenTypes.opASGN);
    if (assignOperator != null)
      return PhpPsiUtil.nextPhpPsiElement(assignOperator);
    return null;
  }
}
