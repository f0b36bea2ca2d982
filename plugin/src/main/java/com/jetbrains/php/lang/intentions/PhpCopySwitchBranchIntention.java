/*
 * Fills an empty switch case with a copy of the next case's body when that next case explicitly
 * breaks, so the empty case no longer falls through but runs the same statements itself.
 * isAvailable and invoke each find the nearest enclosing case. invoke does not repeat the
 * emptiness or break checks, so it relies on availability having been tested first.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.BaseElementAtCaretIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.probablyBug.PhpDuplicateSwitchCaseBodyInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpCase;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCopySwitchBranchIntention extends BaseElementAtCaretIntentionAction {

  @Nls
  public static final String NAME = PhpBundle.message("copy.switch.branch");

  @Override
  public boolean isAvailable(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) {
    PhpCase phpCase = PhpPsiUtil.getParentOfClass(element, false, PhpCase.class);
    if (phpCase == null) {
      return false;
    }

    // The sibling after the case is found while skipping whitespace and, given the true flag,
    // probably comments as well.
    return hasEmptyBody(phpCase) && phpCaseWithExplicitBreak(PhpPsiUtil.getNextSiblingIgnoreWhitespace(phpCase, true));
  }

  private static boolean phpCaseWithExplicitBreak(PsiElement phpCase) {
    // The instanceof test rejects a null sibling and any sibling that is not a case.
    return phpCase instanceof PhpCase && PhpDuplicateSwitchCaseBodyInspection.explicitlyBreaks(getBody(phpCase));
  }

  private static boolean hasEmptyBody(@Nullable PhpCase phpCase) {
    GroupStatement gs = getBody(phpCase);
    // A case with no body statement is not treated as empty, so it never offers the intention.
    return gs != null && gs.statements().isEmpty();
  }

  private static GroupStatement getBody(@Nullable PsiElement phpCase) {
    // Returns the first child that is a GroupStatement, or null when there is none.
    return (GroupStatement)PhpPsiUtil.getChildByCondition(phpCase, GroupStatement.INSTANCEOF);
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    PhpCase phpCase = PhpPsiUtil.getParentOfClass(element, false, PhpCase.class);
    if (phpCase == null) {
      return;
    }

    // Found the same way as in isAvailable, so it is the case whose break was checked there.
    PsiElement nextCaseWithNonEmptyBody = PhpPsiUtil.getNextSiblingIgnoreWhitespace(phpCase, true);
    if (nextCaseWithNonEmptyBody == null) {
      return;
    }

    final GroupStatement body = getBody(nextCaseWithNonEmptyBody);
    if (body == null) {
      return;
    }
    // The body is copied so the next case keeps its own statements; this case's body is expected
    // to exist because availability required it.
    getBody(phpCase).replace(body.copy());
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    return NAME;
  }

  @NotNull
  public String getText() {
    return getFamilyName();
  }
}
