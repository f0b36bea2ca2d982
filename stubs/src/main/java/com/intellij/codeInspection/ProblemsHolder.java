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
  private final boolean myOnTheFly;

  public ProblemsHolder(@NotNull PsiFile file) {
    this(file, false);
  }

  /** A holder for checks run in the editor (on the fly) or as a batch. */
  public ProblemsHolder(@NotNull PsiFile file, boolean onTheFly) {
    myFile = file;
    myOnTheFly = onTheFly;
  }

  public @NotNull PsiFile getFile() {
    return myFile;
  }

  public @NotNull Project getProject() {
    return myFile.getProject();
  }

  /** Whether the checks run in the editor, as the file is edited, rather than as a batch. */
  public boolean isOnTheFly() {
    return myOnTheFly;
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
    registerProblem(element, description, type, null, fixes);
  }

  /** A problem over the range in the element (null: the whole element). */
  public void registerProblem(@NotNull PsiElement element, @NotNull String description, @NotNull ProblemHighlightType type,
                              TextRange range, LocalQuickFix @NotNull ... fixes) {
    // As the IDE's problem descriptors, a null among the fixes is no fix.
    myResults.add(new Problem(element, description, type, range, java.util.Arrays.stream(fixes).filter(java.util.Objects::nonNull).toArray(LocalQuickFix[]::new)));
  }

  public void registerProblem(@NotNull PsiElement element, TextRange range, @NotNull String description,
                              LocalQuickFix @NotNull ... fixes) {
    registerProblem(element, description, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, range, fixes);
  }

  public void registerProblem(@NotNull ProblemDescriptor descriptor) {
    myResults.add(descriptor);
  }

  /** The problems reported so far, in order. */
  public @NotNull List<ProblemDescriptor> getResults() {
    return myResults;
  }

  private record Problem(PsiElement element, String description, ProblemHighlightType type, TextRange range, LocalQuickFix[] fixes)
    implements ProblemDescriptor {
    @Override
    public TextRange getTextRangeInElement() {
      return range;
    }

    @Override
    public ProblemHighlightType getHighlightType() {
      return type;
    }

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
    private TextRange myRange;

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

    /** The part of the element to mark. */
    public @NotNull ProblemBuilder range(@NotNull TextRange range) {
      myRange = range;
      return this;
    }

    public void register() {
      myHolder.registerProblem(myElement, myMessage, myType, myRange, myFixes.toArray(LocalQuickFix.EMPTY_ARRAY));
    }
  }
}
