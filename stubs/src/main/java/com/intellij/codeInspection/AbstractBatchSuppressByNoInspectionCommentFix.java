// Stand-in for the IDE platform's AbstractBatchSuppressByNoInspectionCommentFix: suppresses a tool by a "noinspection" comment before a container.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import java.util.List;

public abstract class AbstractBatchSuppressByNoInspectionCommentFix implements SuppressQuickFix {
  protected final String myID;
  private final boolean myReplaceOtherSuppressionIds;
  private String myText = "";

  protected AbstractBatchSuppressByNoInspectionCommentFix(String id, boolean replaceOtherSuppressionIds) {
    myID = id;
    myReplaceOtherSuppressionIds = replaceOtherSuppressionIds;
  }

  public abstract PsiElement getContainer(PsiElement context);

  public String getText() {
    return myText;
  }

  protected void setText(String text) {
    myText = text;
  }

  @Override
  public String getName() {
    return getText();
  }

  @Override
  public String getFamilyName() {
    return "Suppress with comment";
  }

  @Override
  public boolean isAvailable(Project project, PsiElement context) {
    // Unlike the platform, there is no check here that the element lies in the project.
    return context != null && context.isValid() && getContainer(context) != null;
  }

  @Override
  public boolean isSuppressAll() {
    return SuppressionUtil.ALL.equals(myID);
  }

  protected List<? extends PsiElement> getCommentsFor(PsiElement container) {
    return List.of();
  }

  protected void createSuppression(Project project, PsiElement element, PsiElement container) {
  }

  @Override
  public void applyFix(Project project, ProblemDescriptor descriptor) {
    PsiElement element = descriptor.getStartElement();
    if (element == null) return;
    PsiElement container = getContainer(element);
    if (container != null) createSuppression(project, element, container);
  }
}
