// Stand-in for the Gherkin plug-in's AbstractCucumberExtension: how one language defines the steps of feature files.
package org.jetbrains.plugins.cucumber.steps;

import com.intellij.openapi.module.Module;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import java.util.Collection;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.BDDFrameworkType;
import org.jetbrains.plugins.cucumber.StepDefinitionCreator;
import org.jetbrains.plugins.cucumber.psi.GherkinFile;

public abstract class AbstractCucumberExtension {
  public abstract boolean isStepLikeFile(@NotNull PsiElement child, @NotNull PsiElement parent);

  public abstract boolean isWritableStepLikeFile(@NotNull PsiElement child, @NotNull PsiElement parent);

  @NotNull
  public abstract BDDFrameworkType getStepFileType();

  @NotNull
  public abstract StepDefinitionCreator getStepDefinitionCreator();

  public abstract List<AbstractStepDefinition> loadStepsFor(@Nullable PsiFile featureFile, @NotNull Module module);

  public abstract Collection<? extends PsiFile> getStepDefinitionContainers(@NotNull GherkinFile featureFile);
}
