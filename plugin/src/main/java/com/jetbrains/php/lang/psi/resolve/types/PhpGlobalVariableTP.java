package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;

/**
 * Global variables: the variables of the given name that the index holds, which are the ones
 * assigned at the top level of files.
 */
public final class PhpGlobalVariableTP {
  private PhpGlobalVariableTP() {
  }

  public static @NotNull Collection<? extends PhpNamedElement> resolveGlobalVariables(@NotNull Project project, @Nullable String name) {
    if (name == null || name.isEmpty()) return Collections.emptyList();
    return PhpIndex.getInstance(project).getVariablesByName(name);
  }
}
