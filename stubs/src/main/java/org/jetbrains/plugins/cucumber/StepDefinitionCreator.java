// Stand-in for the Gherkin plug-in's StepDefinitionCreator: creates step definitions for undefined steps.
package org.jetbrains.plugins.cucumber;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.cucumber.psi.GherkinStep;

public interface StepDefinitionCreator {
  @NotNull
  PsiFile createStepDefinitionContainer(@NotNull PsiDirectory dir, @NotNull String name);

  boolean createStepDefinition(@NotNull GherkinStep step, @NotNull PsiFile file);

  boolean validateNewStepDefinitionFileName(@NotNull Project project, @NotNull String fileName);

  @NotNull
  PsiDirectory getDefaultStepDefinitionFolder(@NotNull GherkinStep step);

  @NotNull
  String getDefaultStepFileName(@NotNull GherkinStep step);
}
