package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeProvider4;
import org.jetbrains.annotations.Nullable;

/**
 * A type provider whose completion is told how deep the completion of signatures already is, so
 * that nested signatures can stop.
 */
public abstract class PhpTypeProviderEx implements PhpTypeProvider4 {
  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    return complete(project, expression, 0);
  }

  public abstract @Nullable PhpType complete(Project project, String expression, int depth);
}
