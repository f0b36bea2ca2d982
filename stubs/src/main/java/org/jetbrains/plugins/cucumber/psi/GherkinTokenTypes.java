// Stand-in for the Gherkin plug-in's GherkinTokenTypes: the keyword tokens callers look for.
package org.jetbrains.plugins.cucumber.psi;

public interface GherkinTokenTypes {
  GherkinElementType SCENARIO_KEYWORD = new GherkinElementType("SCENARIO_KEYWORD");
  GherkinElementType SCENARIO_OUTLINE_KEYWORD = new GherkinElementType("SCENARIO_OUTLINE_KEYWORD");
}
