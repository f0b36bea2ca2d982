// Stand-in for the IDE platform's PsiLocation: a Location at one PSI element.
package com.intellij.execution;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public class PsiLocation<T extends PsiElement> extends Location<T> {
  private final Project myProject;
  private final T myElement;

  public PsiLocation(@NotNull Project project, @NotNull T element) {
    myProject = project;
    myElement = element;
  }

  @Override
  public @NotNull T getPsiElement() {
    return myElement;
  }

  @Override
  public @NotNull Project getProject() {
    return myProject;
  }
}
