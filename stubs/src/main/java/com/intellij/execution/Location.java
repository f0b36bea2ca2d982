// Stand-in for the IDE platform's Location: a place in the project that a run starts from.
package com.intellij.execution;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public abstract class Location<T extends PsiElement> {
  public abstract @NotNull T getPsiElement();

  public abstract @NotNull Project getProject();
}
