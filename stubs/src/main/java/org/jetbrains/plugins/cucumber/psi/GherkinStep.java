// Stand-in for the Gherkin plug-in's GherkinStep: one Given/When/Then line of a scenario.
package org.jetbrains.plugins.cucumber.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface GherkinStep extends GherkinPsiElement {
  PsiElement getKeyword();

  String getStepName();

  @Nullable
  GherkinPystring getPystring();

  @Nullable
  GherkinTable getTable();
}
