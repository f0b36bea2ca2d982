// Stand-in for the Gherkin plug-in's GherkinScenarioImpl: a scenario or background with its steps.
package org.jetbrains.plugins.cucumber.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.cucumber.psi.GherkinScenario;
import org.jetbrains.plugins.cucumber.psi.GherkinTokenTypes;

public class GherkinScenarioImpl extends ASTWrapperPsiElement implements GherkinScenario {
  public GherkinScenarioImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public boolean isBackground() {
    return getNode().getFirstChildNode().getElementType() == GherkinTokenTypes.BACKGROUND_KEYWORD;
  }

  @Override
  public String getScenarioName() {
    return GherkinStepImpl.textAfterKeyword(getNode());
  }
}
