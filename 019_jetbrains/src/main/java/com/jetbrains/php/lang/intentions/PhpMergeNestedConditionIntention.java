/*
 * Offers an intention that folds an if whose body is only another if into a single if, joining the
 * two conditions with &&. Both isAvailable and invoke ask the overridable
 * getOuterAndInnerConditionsToMerge for the outer and inner pair. The intention is offered only
 * when both ifs have no elseif or else branches. invoke builds "(outer) && (inner)" from the
 * source text and drops the added parentheses where the unnecessary-parentheses inspection allows.
 * It then moves comments out of the outer body and swaps in the merged condition and the inner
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
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMergeNestedConditionIntention extends BaseElementAtCaretIntentionAction {
  @Nls final public static String NAME = PhpBundle.message("merge.nested.conditions");

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    Pair<If, If> pair = getOuterAndInnerConditionsToMerge(element);
    // NULL_PAIR and a missing inner if both fail here, since null is rejected. An elseif or else
    // on either if has no place in a single merged if, so any such branch hides the intention.
    return ifWithoutElseBranches(pair.first) && ifWithoutElseBranches(pair.second);
  }

  /**
   * Shared sentinel with both members null, returned whenever no mergeable pair is found.
   */
  protected static final Pair<If, If> NULL_PAIR = Pair.<If, If>create(null, null);

  @NotNull
  protected Pair<If, If> getOuterAndInnerConditionsToMerge(@NotNull PsiElement position) {
    If currentIf = ObjectUtils.tryCast(position.getParent(), If.class);
    if (currentIf == null) {
      return NULL_PAIR;
    }

    // The inner member is null when the body is not a lone if, and isAvailable then rejects the
    // pair.
    return Pair.create(currentIf, getInnerOnlyIf(currentIf.getStatement()));
  }

  private static boolean ifWithoutElseBranches(If parentIf) {
    return parentIf != null && parentIf.getElseIfBranches().length == 0 && parentIf.getElseBranch() == null;
  }

  @Nullable
  public static If getInnerOnlyIf(@Nullable PsiElement statement) {
    if (statement instanceof GroupStatement) {
      return ObjectUtils.tryCast(((GroupStatement)statement).getOnlyStatement(), If.class);
    }
    return ObjectUtils.tryCast(statement, If.class);
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    final Pair<If, If> pair = getOuterAndInnerConditionsToMerge(element);

    If outerIf = pair.first;
    if (outerIf == null) return;

    If innerIf = pair.second;
    if (innerIf == null) return;

    PhpPsiElement condition = outerIf.getCondition();
    if (condition == null) return;

    PhpPsiElement innerCondition = innerIf.getCondition();
    if (innerCondition == null) return;

    // Built from the untouched texts before any tree edits below.
    PsiElement mergedCondition = createMergedCondition(project, condition, innerCondition);

    Statement innerOnlyIfStatement = innerIf.getStatement();
    if (innerOnlyIfStatement == null) {
      return;
    }
    Statement outerStatement = outerIf.getStatement();
    if (outerStatement == null) return;

    // Comments in the outer body would be lost when it is replaced, so move them before the if
    PsiComment[] comments = PsiTreeUtil.getChildrenOfType(outerStatement, PsiComment.class);
    if (comments != null) {
      for (PsiComment comment : comments) {
        outerIf.getParent().addBefore(comment, outerIf);
      }
    }

    condition.replace(mergedCondition);
    // The outer body is replaced by the inner if's body, which discards the inner if and its
    // condition; that condition now lives only in the merged condition set just above.
    outerStatement.replace(innerOnlyIfStatement);
  }

  @NotNull
  private static PsiElement createMergedCondition(@NotNull Project project, @NotNull PhpPsiElement condition,
                                                 @NotNull PhpPsiElement innerCondition) {
    // Wrapping each side keeps precedence: `$a || $b` and `$c` become `($a || $b) && ($c)`, and
    // only then are redundant parentheses removed. The casts below rely on the parsed text having
    // parenthesized operands.
    BinaryExpression result = PhpPsiElementFactory.createPhpPsiFromText(project, BinaryExpression.class,
                                                                        String.format("(%s) && (%s)", condition.getText(), innerCondition.getText()));
    unparenthesizeIfNecessary(condition, (ParenthesizedExpression)result.getLeftOperand());
    unparenthesizeIfNecessary(innerCondition, (ParenthesizedExpression)result.getRightOperand());
    return result;
  }

  private static void unparenthesizeIfNecessary(@NotNull PhpPsiElement originalOperand, @Nullable ParenthesizedExpression parenthesizedOperand) {
    // A condition that was already parenthesized in the source keeps the added wrapping. Otherwise
    // the parentheses go only when the inspection judges them unnecessary, as around `$c` but not
    // around `$a || $b`.
    if (parenthesizedOperand != null && !(originalOperand instanceof ParenthesizedExpression) && PhpUnnecessaryParenthesesInspection.isParensUnnecessary(parenthesizedOperand)) {
      parenthesizedOperand.replace(parenthesizedOperand.unparenthesize());
    }
  }

  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  @Override
  public String getFamilyName() {
    return NAME;
  }

  @NotNull
  @Override
  public String getText() {
    return getFamilyName();
  }
}
