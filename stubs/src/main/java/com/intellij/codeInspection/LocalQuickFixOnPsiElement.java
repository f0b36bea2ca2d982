// Stand-in for the IDE platform's LocalQuickFixOnPsiElement: a quick fix bound to the elements it was made for.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LocalQuickFixOnPsiElement implements LocalQuickFix {
  private final PsiElement myStartElement;
  private final PsiElement myEndElement;

  protected LocalQuickFixOnPsiElement(@NotNull PsiElement element) {
    this(element, element);
  }

  protected LocalQuickFixOnPsiElement(@NotNull PsiElement startElement, @NotNull PsiElement endElement) {
    myStartElement = startElement;
    myEndElement = endElement;
  }

  public abstract @NotNull String getText();

  public abstract void invoke(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement, @NotNull PsiElement endElement);

  public boolean isAvailable(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
    return true;
  }

  public final @Nullable PsiElement getStartElement() {
    return myStartElement;
  }

  public final @Nullable PsiElement getEndElement() {
    return myEndElement;
  }

  @Override
  public String getName() {
    return getText();
  }

  /** Runs the fix on its own elements, when they are still in a file and it is available there. */
  @Override
  public void applyFix(Project project, ProblemDescriptor descriptor) {
    PsiFile file = myStartElement.getContainingFile();
    if (file != null && isAvailable(project, file, myStartElement, myEndElement)) {
      invoke(project, file, myStartElement, myEndElement);
    }
  }
}
