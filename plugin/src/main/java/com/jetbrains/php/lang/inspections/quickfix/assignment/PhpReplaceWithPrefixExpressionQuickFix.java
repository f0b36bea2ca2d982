/*
 * Rewrites an assignment into a prefix increment or decrement. The constructor builds the
 * replacement text and the display name at once, using the abstract hooks that subclasses supply
 * for the operator token, the plus token and the operator text. applyFix later parses that saved
 * text into a unary expression and swaps it for the problem element.
 */
package com.jetbrains.php.lang.inspections.quickfix.assignment;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * Quick fix to replace expressions of the form {@code $a = $a + 1} or {@code $a += 1} with {@code ++$a}
 */
public abstract class PhpReplaceWithPrefixExpressionQuickFix<F extends AssignmentExpression> implements LocalQuickFix {
  private final String myName;

  private final String myReplacementExpression;

  /**
   * The abstract hooks are called from this constructor, before any subclass fields are
   * initialised, so implementations must not depend on their own instance state.
   */
  public PhpReplaceWithPrefixExpressionQuickFix(F assignment) {
    myReplacementExpression = getReplacementExpressionString(assignment);
    String operatorText = getToBeReplacedOperatorText(assignment);
    myName = PhpBundle.message("quickfix.replace.one.operator.with.another", operatorText, myReplacementExpression);
  }

  /**
   * The prefix is chosen from the operator and the variable's source text is appended: for $i = $i
   * - 1 the token is not plus, so the result is "--$i"; for $i = $i + 1 it is "++$i".
   */
  private @NotNull String getReplacementExpressionString(@NotNull F assignment) {
    PhpPsiElement variable = assignment.getVariable();

    assert variable != null;

    String variableName = variable.getText();

    IElementType operatorType = getOperatorType(assignment);
    // Only two cases exist, so every operator other than the plus type gives a decrement.
    String prefix = operatorType.equals(getPlusOperatorType()) ? "++" : "--";

    return prefix + variableName;
  }

  final public @NotNull String getReplacementExpressionString() {
    return myReplacementExpression;
  }

  protected abstract @NotNull IElementType getOperatorType(@NotNull F assignment);

  protected abstract @NotNull IElementType getPlusOperatorType();

  @Contract(pure = true)
  protected abstract @NotNull String getToBeReplacedOperatorText(@NotNull F assignment);

  @Override
  @Nls
  public @NotNull String getName() {
    return myName;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // The text was fixed when the fix was built, so the edit uses the assignment as it looked
    // then, not as it looks now.
    UnaryExpression newExpressionElement = PhpPsiElementFactory.createFromText(project, UnaryExpression.class, myReplacementExpression);

    assert newExpressionElement != null;

    PsiElement assignment = descriptor.getPsiElement();
    assignment.replace(newExpressionElement);
  }
}
