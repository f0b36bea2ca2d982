/*
 * Takes one condition out of a PHP match arm that lists several and turns it into a separate arm
 * with a copy of the same body. isAvailable only offers the action when the caret lies within the
 * span of the arm's conditions. invoke finds the commas on each side of the caret's condition and
 * picks the condition between them. It deletes that condition together with one adjacent comma,
 * inserts the new arm next to the original (or before it for a default arm), and moves the caret
 * to the new arm.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.BaseElementAtCaretIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpDefaultMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExtractMatchConditionIntoSeparateArmIntention extends BaseElementAtCaretIntentionAction {
  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.split.into.two.separate.match.arms");
  }

  @Override
  public @NotNull String getText() {
    return getFamilyName();
  }

  @Override
  public boolean isAvailable(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) {
    PhpMatchArm matchArm = PhpPsiUtil.getParentOfClass(element, PhpMatchArm.class);
    if (matchArm == null || matchArm.getBodyExpression() == null) return false;
    List<PhpExpression> conditions = matchArm.getConditions();
    // Rejects an arm with no conditions, and an arm with a single condition unless it is a default
    // arm; two or more conditions always pass this check.
    if (conditions.size() <= 1 && (conditions.isEmpty() || !(matchArm instanceof PhpDefaultMatchArm))) return false;
    PhpExpression first = ContainerUtil.getFirstItem(conditions);
    PhpExpression last = ContainerUtil.getLastItem(conditions);
    // last is non-null whenever first is, since both come from the same non-empty list.
    if (first == null) return false;
    // The span runs from the first condition's start to the last one's end, so in `1, 2 => x` only
    // the caret inside `1, 2` qualifies, not the arrow or the body.
    TextRange range = TextRange.create(first.getTextRange().getStartOffset(), last.getTextRange().getEndOffset());
    return range.contains(element.getTextRange());
  }

  /**
   * Searches the siblings of element, a direct child of the arm, for the comma on the requested
   * side; returns null when there is none, as for the first condition on the left or the last on
   * the right.
   */
  private static @Nullable PsiElement getComma(@NotNull Editor editor, @NotNull PsiElement element, boolean left) {
    // a comma right at the caret counts as the right-hand separator
    if (PhpPsiUtil.isOfType(element, PhpTokenTypes.opCOMMA) &&
        editor.getCaretModel().getOffset() == element.getTextRange().getStartOffset() && !left) {
      return element;
    }
    return left
           ? PhpPsiUtil.getPrevSiblingByCondition(element, e -> PhpPsiUtil.isOfType(e, PhpTokenTypes.opCOMMA))
           : PhpPsiUtil.getNextSiblingByCondition(element, e -> PhpPsiUtil.isOfType(e, PhpTokenTypes.opCOMMA));
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element)
    throws IncorrectOperationException {
    PhpMatchArm matchArm = PhpPsiUtil.getParentOfClass(element, PhpMatchArm.class);
    // Climbs from the caret leaf to the node whose parent is the arm itself, so the comma search
    // below runs over the arm's own children.
    PsiElement psiElement = PhpPsiUtil.getParentByCondition(element, false, e -> e.getParent() == matchArm);
    assert psiElement != null;

    PsiElement leftComma = getComma(editor, psiElement, true);
    PsiElement rightComma = getComma(editor, psiElement, false);
    PhpExpression condition = getConditionBetween(leftComma, rightComma);

    assert matchArm != null && condition != null;
    PhpExpression bodyExpression = matchArm.getBodyExpression();
    assert bodyExpression != null;

    // Only a left comma means the condition is the last one, so the comma before it is removed
    // with it; otherwise the condition and the comma after it go. For `1, 2, 3 => x`: caret on 3
    // removes `, 3`, caret on 1 removes `1,`, caret on 2 removes `2,`.
    if (leftComma != null && rightComma == null) {
      matchArm.deleteChildRange(leftComma, condition);
    }
    else {
      matchArm.deleteChildRange(condition, rightComma);
    }

    // The new arm reuses the body text, so both arms produce the same result.
    PhpMatchArm armToInsert = PhpPsiElementFactory.createMatchArm(project, condition.getText(), bodyExpression.getText());
    PsiElement newArm = insertNewMatchArm(project, matchArm, armToInsert);

    // Commits the pending PSI changes to the document so the caret move below uses offsets that
    // match the edited text.
    PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(editor.getDocument());
    editor.getCaretModel().moveToOffset(newArm.getTextRange().getStartOffset());
  }

  /**
   * Each branch adds a comma and then the new arm beside it, and returns the arm as it was added
   * to the tree.
   */
  private static @NotNull PsiElement insertNewMatchArm(@NotNull Project project, PhpMatchArm matchArm, PhpMatchArm newMatchArm) {
    PsiElement matchExpression = matchArm.getParent();
    // the default arm stays last, so the new arm goes before it
    if (matchArm instanceof PhpDefaultMatchArm) {
      PsiElement prevArm = PhpPsiUtil.getPrevSiblingByCondition(matchArm, PhpMatchArm.class::isInstance);
      if (prevArm != null) {
        PsiElement anchor = matchExpression.addAfter(PhpPsiElementFactory.createComma(project), prevArm);
        return matchExpression.addAfter(newMatchArm, anchor);
      }
      // With no earlier arm the result reads `new, default`.
      PsiElement comma = matchExpression.addBefore(PhpPsiElementFactory.createComma(project), matchArm);
      return matchExpression.addBefore(newMatchArm, comma);
    }
    // A regular arm gets the new one right after it, giving `arm, new`.
    PsiElement anchor = matchExpression.addAfter(PhpPsiElementFactory.createComma(project), matchArm);
    return matchExpression.addAfter(newMatchArm, anchor);
  }

  /**
   * Takes the first expression after the left comma, or, when there is no left comma, the last
   * expression before the right one; callers must supply at least one comma.
   */
  private static @Nullable PhpExpression getConditionBetween(@Nullable PsiElement left, @Nullable PsiElement right) {
    assert left != null || right != null;
    return left != null
           ? (PhpExpression)PhpPsiUtil.getNextSiblingByCondition(left, PhpExpression.INSTANCEOF)
           : (PhpExpression)PhpPsiUtil.getPrevSiblingByCondition(right, PhpExpression.INSTANCEOF);
  }
}
