// Stand-in for the IDE platform's ProblemsHolder: the file an inspection checks, and what it reports.
package com.intellij.codeInspection;

import com.intellij.modcommand.ModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class ProblemsHolder {
  private final PsiFile myFile;
  private final List<ProblemDescriptor> myResults = new ArrayList<>();

  public ProblemsHolder(@NotNull PsiFile file) {
    myFile = file;
  }

  public @NotNull PsiFile getFile() {
    return myFile;
  }

  public @NotNull Project getProject() {
    return myFile.getProject();
  }

  /** Checks here run as a batch, never while the file is edited. */
  public boolean isOnTheFly() {
    return false;
  }

  public void registerProblem(@NotNull PsiElement element, @NotNull String description, LocalQuickFix @NotNull ... fixes) {
    registerProblem(element, description, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, fixes);
  }

  /** A problem on the element that holds the reference. */
  public void registerProblem(@NotNull com.intellij.psi.PsiReference reference, @NotNull String description, @NotNull ProblemHighlightType type) {
    registerProblem(reference.getElement(), description, type);
  }

  public void registerProblem(@NotNull PsiElement element, @NotNull String description, @NotNull ProblemHighlightType type,
                              LocalQuickFix @NotNull ... fixes) {
    myResults.add(new Problem(element, description, type, fixes));
  }

  public void registerProblem(@NotNull PsiElement element, @NotNull String description, @NotNull ProblemHighlightType type,
                              TextRange range, LocalQuickFix @NotNull ... fixes) {
    registerProblem(element, description, type, fixes);
  }

  public void registerProblem(@NotNull PsiElement element, TextRange range, @NotNull String description,
                              LocalQuickFix @NotNull ... fixes) {
    registerProblem(element, description, fixes);
  }

  public void registerProblem(@NotNull ProblemDescriptor descriptor) {
    myResults.add(descriptor);
  }

  /** The problems reported so far, in order. */
  public @NotNull List<ProblemDescriptor> getResults() {
    return myResults;
  }

  private record Problem(PsiElement element, String description, ProblemHighlightType type, LocalQuickFix[] fixes)
    implements ProblemDescriptor {
    @Override
    public LocalQuickFix[] getFixes() {
      return fixes.length == 0 ? null : fixes;
    }

    @Override
    public PsiElement getPsiElement() {
      return element;
    }

    @Override
    public String getDescriptionTemplate() {
      return description;
    }
  }

  /** Starts a problem on the element; register() reports it with the quick fixes added. */
  public @NotNull ProblemBuilder problem(@NotNull PsiElement element, @NotNull String message) {
    return new ProblemBuilder(this, element, message);
  }

  public static final class ProblemBuilder {
    private final ProblemsHolder myHolder;
    private final PsiElement myElement;
    private final String myMessage;
    private final List<LocalQuickFix> myFixes = new ArrayList<>();
    private ProblemHighlightType myType = ProblemHighlightType.GENERIC_ERROR_OR_WARNING;

    ProblemBuilder(ProblemsHolder holder, PsiElement element, String message) {
      myHolder = holder;
      myElement = element;
      myMessage = message;
    }

    /** A mod-command action is offered as the quick fix that carries it out. */
    public @NotNull ProblemBuilder fix(@NotNull ModCommandAction fix) {
      myFixes.add(LocalQuickFix.from(fix));
      return this;
    }

    public @NotNull ProblemBuilder fix(@NotNull LocalQuickFix fix) {
      myFixes.add(fix);
      return this;
    }

    public @NotNull ProblemBuilder highlight(@NotNull ProblemHighlightType type) {
      myType = type;
      return this;
    }

    /** The part of the element to mark; the whole element is reported here. */
    public @NotNull ProblemBuilder range(@NotNull TextRange range) {
      return this;
    }

    public void register() {
      myHolder.registerProblem(myElement, myMessage, myType, myFixes.toArray(LocalQuickFix.EMPTY_ARRAY));
    }
  }
}
