// Stand-in for the Gherkin plug-in's GherkinPystring: a step's doc string.
package org.jetbrains.plugins.cucumber.psi;

public interface GherkinPystring extends GherkinPsiElement {
}
