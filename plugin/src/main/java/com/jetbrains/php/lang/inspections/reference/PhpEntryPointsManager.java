package com.jetbrains.php.lang.inspections.reference;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * The project's entry points for the unused declaration inspection: declarations that count as used although
 * nothing in the project refers to them (matched by the user's code patterns).
 */
public abstract class PhpEntryPointsManager {
  public static @NotNull PhpEntryPointsManager getProjectInstance(@NotNull Project project) {
    return project.getService(PhpEntryPointsManager.class);
  }

  /** Whether the element is a class, or a member of a class, that one of the code patterns names. */
  public abstract boolean isAcceptedByPattern(@NotNull PsiElement element);
}
