// Stand-in for the Gherkin plug-in's GherkinFeatureImpl: a feature with its scenarios.
package org.jetbrains.plugins.cucumber.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.cucumber.psi.GherkinFeature;

public class GherkinFeatureImpl extends ASTWrapperPsiElement implements GherkinFeature {
  public GherkinFeatureImpl(@NotNull ASTNode node) {
    super(node);
  }
}
