// Stand-in for the Gherkin plug-in's GherkinFeature: a feature of a feature file.
package org.jetbrains.plugins.cucumber.psi;

public interface GherkinFeature extends GherkinPsiElement {
}
