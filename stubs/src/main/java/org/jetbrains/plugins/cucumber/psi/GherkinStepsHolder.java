// Stand-in for the Gherkin plug-in's GherkinStepsHolder: a scenario, outline or background.
package org.jetbrains.plugins.cucumber.psi;

public interface GherkinStepsHolder extends GherkinPsiElement {
  String getScenarioName();
}
