// Stand-in for the Gherkin plug-in's GherkinScenario: a scenario or background.
package org.jetbrains.plugins.cucumber.psi;

public interface GherkinScenario extends GherkinStepsHolder {
  boolean isBackground();
}
