// Stand-in for the IDE platform's AbstractBatchSuppressByNoInspectionCommentFix: suppresses an inspection with a
// "noinspection" comment before the element's container.
package com.intellij.codeInsight.daemon.impl.actions;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

public abstract class AbstractBatchSuppressByNoInspectionCommentFix implements com.intellij.codeInspection.SuppressQuickFix {
  protected final String myID;
  private final boolean myReplaceOtherSuppressionIds;

  protected AbstractBatchSuppressByNoInspectionCommentFix(@NotNull String id, boolean replaceOtherSuppressionIds) {
    myID = id;
    myReplaceOtherSuppressionIds = replaceOtherSuppressionIds;
  }

  public abstract @NotNull String getText();

  /** The element the comment goes before, or null where the fix does not apply. */
  public abstract @Nullable PsiElement getContainer(PsiElement context);

  /** The comments already standing before the container, which may hold other suppressions. */
  protected List<? extends PsiElement> getCommentsFor(@NotNull PsiElement container) {
    return Collections.emptyList();
  }

  protected abstract void createSuppression(@NotNull Project project, @NotNull PsiElement element, @NotNull PsiElement container)
    throws IncorrectOperationException;

  public boolean isAvailable(@NotNull Project project, @NotNull PsiElement context) {
    return context.isValid() && getContainer(context) != null;
  }

  public void invoke(@NotNull Project project, @NotNull PsiElement element) throws IncorrectOperationException {
    PsiElement container = getContainer(element);
    if (container != null) createSuppression(project, element, container);
  }

  @Override
  public @NotNull String getFamilyName() {
    return getText();
  }

  @Override
  public void applyFix(Project project, com.intellij.codeInspection.ProblemDescriptor descriptor) {
    PsiElement element = descriptor.getPsiElement();
    if (element != null) invoke(project, element);
  }
}
