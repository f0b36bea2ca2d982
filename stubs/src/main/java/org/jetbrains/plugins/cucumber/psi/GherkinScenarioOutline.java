// Stand-in for the Gherkin plug-in's GherkinScenarioOutline: a scenario run once per example row.
package org.jetbrains.plugins.cucumber.psi;

public interface GherkinScenarioOutline extends GherkinStepsHolder {
}
