// Stand-in for the Gherkin plug-in's CucumberStepReference: a step's text refers to the step definition that matches it,
// among those that the cucumberJvmExtensionPoint extensions (one per language of step definitions) load for the file.
package org.jetbrains.plugins.cucumber.steps.reference;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceBase;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.cucumber.psi.GherkinStep;
import org.jetbrains.plugins.cucumber.steps.AbstractCucumberExtension;
import org.jetbrains.plugins.cucumber.steps.AbstractStepDefinition;

public class CucumberStepReference extends PsiReferenceBase<GherkinStep> {
  private static final ExtensionPointName<AbstractCucumberExtension> EP_NAME =
    ExtensionPointName.create("org.jetbrains.plugins.cucumber.steps.cucumberJvmExtensionPoint");

  public CucumberStepReference(@NotNull GherkinStep step, @NotNull TextRange range) {
    super(step, range);
  }

  /** The element of the first step definition that matches the step's text, or null. */
  @Override
  public PsiElement resolve() {
    String name = getElement().getStepName();
    for (AbstractCucumberExtension extension : EP_NAME.getExtensionList()) {
      for (AbstractStepDefinition definition : extension.loadStepsFor(getElement().getContainingFile(),
                                                                      ModuleUtilCore.findModuleForPsiElement(getElement()))) {
        if (definition.matches(name) && definition.getElement() != null) return definition.getElement();
      }
    }
    return null;
  }
}
