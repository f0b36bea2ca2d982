/*
 * Merges an if or elseif whose body is only an else-less nested if into one condition joined with
 * &&. isAvailable and invoke share getOuterAndInnerConditionsToMerge, which takes the caret
 * element's parent as the outer statement and the sole if in its body as the inner one. invoke
 * copies comments in the outer body above the outer statement. It then replaces the outer
 * condition with the merged expression, and finally replaces the outer body with the inner if's
 * body.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.BaseElementAtCaretIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.codeStyle.PhpUnnecessaryParenthesesInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The intentions merges nested if constructions (without "else" and "elseif" blocks)
 * like 'if (a) { if(b) { ... } }' to 'if(a && b) { ... }'
 */
public class PhpMergeNestedConditionIntention extends BaseElementAtCaretIntentionAction {

  @Nls
  public static final String NAME = PhpBundle.message("merge.nested.conditions");

  /**
   * Returned when the caret's parent is not a control statement. Both members are null, so
   * isAvailable is false (instanceof fails and ifWithoutElseBranches(null) is false) and invoke
   * returns early.
   */
  protected static final Pair<If, If> NULL_PAIR = Pair.create(null, null);

  @Override
  public boolean isAvailable(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) {
    final Pair<? extends ControlStatement, If> pair = getOuterAndInnerConditionsToMerge(element);
    ControlStatement outer = pair.first;
    // An elseif qualifies only when no sibling follows it, so no later elseif or else hangs off
    // it. The inner if must never have else branches.
    return (outer instanceof If && ifWithoutElseBranches((If)outer)
            || outer instanceof ElseIf && PhpPsiUtil.getNextSiblingIgnoreWhitespace(outer, true) == null)
           && ifWithoutElseBranches(pair.second);
  }

  protected @NotNull Pair<? extends ControlStatement, If> getOuterAndInnerConditionsToMerge(@NotNull PsiElement position) {
    // The caret element must be a direct child of the control statement; deeper positions yield
    // NULL_PAIR.
    ControlStatement currentIf = ObjectUtils.tryCast(position.getParent(), ControlStatement.class);
    return currentIf != null
           ? Pair.create(currentIf, getInnerOnlyIf(currentIf.getStatement()))
           : NULL_PAIR;
  }

  private static boolean ifWithoutElseBranches(If parentIf) {
    return parentIf != null && parentIf.getElseIfBranches().length == 0 && parentIf.getElseBranch() == null;
  }

  /**
   * Returns nested if if it is the only element in group statement or if;
   * otherwise returns null.
   */
  public static @Nullable If getInnerOnlyIf(@Nullable PsiElement statement) {
    // A braced body counts only when getOnlyStatement yields an If. An unbraced body is checked
    // directly.
    if (statement instanceof GroupStatement) {
      return ObjectUtils.tryCast(
        ((GroupStatement)statement).getOnlyStatement(), If.class);
    }
    return ObjectUtils.tryCast(statement, If.class);
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element)
    throws IncorrectOperationException {

    final Pair<? extends ControlStatement, If> pair = getOuterAndInnerConditionsToMerge(element);
    ControlStatement outerIf = pair.first;
    // Each null check stops the edit before any change, so the tree is never half-modified.
    if (outerIf == null) return;
    If innerIf = pair.second;
    if (innerIf == null) return;

    PhpPsiElement condition = outerIf.getCondition();
    if (condition == null) return;
    PhpPsiElement innerCondition = innerIf.getCondition();
    if (innerCondition == null) return;

    final PsiElement mergedCondition = createMergedCondition(project, condition, innerCondition);
    final Statement innerOnlyIfStatement = innerIf.getStatement();
    if (innerOnlyIfStatement == null) return;
    final Statement outerStatement = outerIf.getStatement();
    if (outerStatement == null) return;

    // Moving comments above inner if to above outer if
    final PsiComment[] commentsOutsideInnerIf = PsiTreeUtil.getChildrenOfType(outerStatement, PsiComment.class);
    if (commentsOutsideInnerIf != null) {
      for (PsiComment comment : commentsOutsideInnerIf) {
        outerIf.getParent().addBefore(comment, outerIf);
      }
    }

    // Both condition and outerStatement were fetched beforehand, so replacing the condition first
    // does not affect the body replacement.
    condition.replace(mergedCondition);
    // The outer body becomes the inner if's body, which discards the inner if's header.
    outerStatement.replace(innerOnlyIfStatement);
  }

  private static @NotNull PsiElement createMergedCondition(@NotNull Project project,
                                                          @NotNull PhpPsiElement condition,
                                                          @NotNull PhpPsiElement innerCondition) {
    // Each operand is wrapped in parentheses so precedence survives text joining. For example, `$a
    // || $b` and `$c` become `($a || $b) && ($c)` rather than `$a || $b && $c`.
    final BinaryExpression mergedExpression =
      PhpPsiElementFactory.createPhpPsiFromText(project, BinaryExpression.class, String.format("(%s) && (%s)",
                                                                                               condition.getText(),
                                                                                               innerCondition.getText()));

    // The casts rely on both operands parsing as parenthesized expressions, as the format string
    // guarantees.
    unparenthesizeIfNecessary(condition, (ParenthesizedExpression)mergedExpression.getLeftOperand());
    unparenthesizeIfNecessary(innerCondition, (ParenthesizedExpression)mergedExpression.getRightOperand());

    return mergedExpression;
  }

  private static void unparenthesizeIfNecessary(@NotNull PhpPsiElement originalOperand, @Nullable ParenthesizedExpression parenthesizedOperand) {
    // Added parentheses are removed only where the unnecessary-parentheses inspection allows. When
    // the original operand was already parenthesized, the added pair is kept as well.
    if ((parenthesizedOperand != null) && !(originalOperand instanceof ParenthesizedExpression) && PhpUnnecessaryParenthesesInspection.isParensUnnecessary(parenthesizedOperand)) {
      parenthesizedOperand.replace(parenthesizedOperand.extract());
    }
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return NAME;
  }

  @Override
  public @NotNull String getText() {
    return getFamilyName();
  }
}
