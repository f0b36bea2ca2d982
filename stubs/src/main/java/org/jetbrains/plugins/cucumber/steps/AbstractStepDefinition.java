// Stand-in for the Gherkin plug-in's AbstractStepDefinition: a step definition bound to the element that declares it.
package org.jetbrains.plugins.cucumber.steps;

import com.intellij.psi.PsiElement;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractStepDefinition {
  private final PsiElement myElement;

  public AbstractStepDefinition(@NotNull PsiElement element) {
    myElement = element;
  }

  @Nullable
  public PsiElement getElement() {
    return myElement;
  }

  public abstract List<String> getVariableNames();

  @Nullable
  protected abstract String getCucumberRegexFromElement(PsiElement element);

  public boolean matches(@NotNull String stepName) {
    return false;
  }
}
