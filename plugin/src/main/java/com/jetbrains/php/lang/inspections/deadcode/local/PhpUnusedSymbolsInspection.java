/*
 * Shares the global unused declaration inspection's short name but reports nothing itself, since
 * its visitor is empty. Static helpers give the highlighting pass a file's candidate declarations,
 * the global tool from the current profile, the severity to use and whether the check is on. The
 * candidate set is built lazily through a cached value provider bound to the file. The quick fix
 * deletes a reported declaration.
 */
package com.jetbrains.php.lang.inspections.deadcode.local;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.profile.codeInspection.InspectionProfileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.deadcode.PhpUnusedDeclarationInspection;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The editor side of the unused declaration inspection: PhpUnusedGlobalSymbolsPass highlights, in the open file, the
 * declarations nothing uses; this tool holds what the pass reads (the candidates of a file, the global tool's state).
 */
public class PhpUnusedSymbolsInspection extends LocalInspectionTool {
  /**
   * Key for a cached candidate set, the same value type that getCachedSet's provider yields.
   */
  public static final Key<CachedValue<Set<PsiElement>>> DEFINITIONS_TO_PROCESS_KEY = Key.create("php.unused.definitions.to.process");

  /** Deletes the unused declaration. */
  public static final LocalQuickFix QUICK_FIX = new LocalQuickFix() {
    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("quickfix.remove.unused.declaration");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The search starts at the highlighted element itself (strict is false) and climbs to the
      // nearest named declaration, so a report on a name still deletes the whole declaration. When
      // no declaration is found, nothing happens.
      PhpNamedElement declaration = PsiTreeUtil.getParentOfType(descriptor.getPsiElement(), PhpNamedElement.class, false);
      if (declaration != null) declaration.delete();
    }
  };

  @Override
  public String getShortName() {
    // The same short name as the global inspection, which the static helpers below also use for
    // their profile lookups.
    return PhpUnusedDeclarationInspection.SHORT_NAME;
  }

  @Override
  public PsiElementVisitor buildVisitor(ProblemsHolder holder, boolean isOnTheFly) {
    return PsiElementVisitor.EMPTY_VISITOR;
  }

  /** The file's declarations that may be unused: classes, functions, methods, fields and constants. */
  public static @NotNull CachedValueProvider<Set<PsiElement>> getCachedSet(@NotNull PsiFile file) {
    return () -> {
      // findChildrenOfAnyType searches all descendants, so members nested in classes are included.
      // The linked set keeps document order and drops duplicates.
      Set<PsiElement> definitions = new LinkedHashSet<>(
        PsiTreeUtil.findChildrenOfAnyType(file, PhpClass.class, Function.class, Field.class, Constant.class));
      // The file is the only dependency, so any change to it makes the set be recomputed on the
      // next read.
      return CachedValueProvider.Result.create(definitions, file);
    };
  }

  /** The unused declaration inspection of the project's profile, or null when it has none. */
  public static @Nullable PhpUnusedDeclarationInspection getPhpDeadCodeGlobalTool(@NotNull Project project, @NotNull PsiFile file) {
    InspectionToolWrapper<?, ?> wrapper =
      InspectionProfileManager.getInstance(project).getCurrentProfile().getInspectionTool(PhpUnusedDeclarationInspection.SHORT_NAME, file);
    // Null also when the tool registered under that name is of some other class.
    return wrapper != null && wrapper.getTool() instanceof PhpUnusedDeclarationInspection tool ? tool : null;
  }

  public static @NotNull HighlightSeverity getPhpDeadCodeSeverity(@NotNull Project project, @NotNull PsiFile file) {
    HighlightDisplayKey key = HighlightDisplayKey.find(PhpUnusedDeclarationInspection.SHORT_NAME);
    HighlightDisplayLevel level =
      key == null ? null : InspectionProfileManager.getInstance(project).getCurrentProfile().getErrorLevel(key, file);
    // Falls back to WARNING when the key is not registered or the profile gives no level.
    return level == null ? HighlightSeverity.WARNING : level.getSeverity();
  }

  public static boolean isDeadCodeEnabled(@NotNull Project project, @NotNull PsiFile file) {
    HighlightDisplayKey key = HighlightDisplayKey.find(PhpUnusedDeclarationInspection.SHORT_NAME);
    // An unregistered key counts as disabled.
    return key != null && InspectionProfileManager.getInstance(project).getCurrentProfile().isToolEnabled(key, file);
  }
}
