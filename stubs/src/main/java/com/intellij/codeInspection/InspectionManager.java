// Stand-in for the IDE platform's InspectionManager: makes problem descriptors for a project.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public class InspectionManager {
  private static final InspectionManager INSTANCE = new InspectionManager();

  /**
   * All projects share one instance here; the platform gives each project its own.
   */
  public static @NotNull InspectionManager getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  /** A problem on a range inside the element. */
  public @NotNull ProblemDescriptor createProblemDescriptor(@NotNull PsiElement element, com.intellij.openapi.util.TextRange rangeInElement,
                                                           @NotNull String descriptionTemplate, @NotNull ProblemHighlightType highlightType,
                                                           boolean onTheFly, LocalQuickFix... fixes) {
    return new ProblemDescriptor() {
      @Override
      public PsiElement getPsiElement() {
        return element;
      }

      @Override
      public com.intellij.openapi.util.TextRange getTextRangeInElement() {
        return rangeInElement;
      }

      @Override
      public String getDescriptionTemplate() {
        return descriptionTemplate;
      }

      @Override
      public LocalQuickFix[] getFixes() {
        return fixes;
      }

      @Override
      public ProblemHighlightType getHighlightType() {
        return highlightType;
      }
    };
  }

  /** A problem on the element with the message and fixes given; how it is shown is not kept. */
  public @NotNull ProblemDescriptor createProblemDescriptor(@NotNull PsiElement element, @NotNull String descriptionTemplate,
                                                           boolean onTheFly, LocalQuickFix[] fixes,
                                                           @NotNull ProblemHighlightType highlightType) {
    // Here the highlight type is dropped, so getHighlightType gives GENERIC_ERROR_OR_WARNING; the
    // platform keeps the type given.
    return new ProblemDescriptor() {
      @Override
      public PsiElement getPsiElement() {
        return element;
      }

      @Override
      public String getDescriptionTemplate() {
        return descriptionTemplate;
      }

      @Override
      public LocalQuickFix[] getFixes() {
        return fixes;
      }
    };
  }
}
