// Stand-in for the Gherkin plug-in's AbstractStepDefinitionCreator: base of step definition creators (no template engine here).
package org.jetbrains.plugins.cucumber;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractStepDefinitionCreator implements StepDefinitionCreator {
  protected static void closeActiveTemplateBuilders(@NotNull PsiFile file) {
  }
}
