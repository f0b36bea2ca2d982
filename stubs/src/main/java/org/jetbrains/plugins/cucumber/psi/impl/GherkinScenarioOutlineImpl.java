// Stand-in for the Gherkin plug-in's GherkinScenarioOutlineImpl: a scenario outline with its steps.
package org.jetbrains.plugins.cucumber.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.cucumber.psi.GherkinScenarioOutline;

public class GherkinScenarioOutlineImpl extends ASTWrapperPsiElement implements GherkinScenarioOutline {
  public GherkinScenarioOutlineImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public String getScenarioName() {
    return GherkinStepImpl.textAfterKeyword(getNode());
  }
}
