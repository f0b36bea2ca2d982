// Stand-in for the IDE platform's LocalQuickFixOnPsiElement: a quick fix bound to the elements it was made for.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPsiElementPointer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LocalQuickFixOnPsiElement implements LocalQuickFix {
  /** Pointers to the elements, as subclasses read them. */
  protected final SmartPsiElementPointer<PsiElement> myStartElement;
  protected final SmartPsiElementPointer<PsiElement> myEndElement;

  protected LocalQuickFixOnPsiElement(@NotNull PsiElement element) {
    this(element, element);
  }

  protected LocalQuickFixOnPsiElement(@NotNull PsiElement startElement, @NotNull PsiElement endElement) {
    myStartElement = pointer(startElement);
    myEndElement = pointer(endElement);
  }

  public abstract @NotNull String getText();

  public abstract void invoke(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement, @NotNull PsiElement endElement);

  public boolean isAvailable(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
    return true;
  }

  private static SmartPsiElementPointer<PsiElement> pointer(PsiElement element) {
    return new SmartPsiElementPointer<>() {
      @Override
      public PsiElement getElement() {
        return element;
      }

      @Override
      public Project getProject() {
        return element.getProject();
      }
    };
  }

  public final PsiElement getStartElement() {
    return myStartElement.getElement();
  }

  public final @Nullable PsiElement getEndElement() {
    return myEndElement.getElement();
  }

  @Override
  public String getName() {
    return getText();
  }

  /** Runs the fix on its own elements, when they are still in a file and it is available there. */
  @Override
  public void applyFix(Project project, ProblemDescriptor descriptor) {
    PsiElement start = getStartElement();
    PsiElement end = getEndElement();
    PsiFile file = start.getContainingFile();
    if (file != null && isAvailable(project, file, start, end)) {
      invoke(project, file, start, end);
    }
  }
}
