// Stand-in for the Gherkin plug-in's GherkinTokenTypes: the tokens of feature files that the Gherkin lexer stand-in makes.
package org.jetbrains.plugins.cucumber.psi;

/**
 * The Gherkin plug-in defines more tokens than these, such as a rule keyword and step parameters.
 */
public interface GherkinTokenTypes {
  GherkinElementType SCENARIO_KEYWORD = new GherkinElementType("SCENARIO_KEYWORD");
  GherkinElementType SCENARIO_OUTLINE_KEYWORD = new GherkinElementType("SCENARIO_OUTLINE_KEYWORD");
  GherkinElementType FEATURE_KEYWORD = new GherkinElementType("FEATURE_KEYWORD");
  GherkinElementType BACKGROUND_KEYWORD = new GherkinElementType("BACKGROUND_KEYWORD");
  GherkinElementType EXAMPLES_KEYWORD = new GherkinElementType("EXAMPLES_KEYWORD");
  GherkinElementType STEP_KEYWORD = new GherkinElementType("STEP_KEYWORD");
  GherkinElementType COLON = new GherkinElementType("COLON");
  GherkinElementType TEXT = new GherkinElementType("TEXT");
  GherkinElementType COMMENT = new GherkinElementType("COMMENT");
  GherkinElementType TAG = new GherkinElementType("TAG");
  GherkinElementType PIPE = new GherkinElementType("PIPE");
  GherkinElementType TABLE_CELL = new GherkinElementType("TABLE_CELL");
  GherkinElementType PYSTRING = new GherkinElementType("PYSTRING");
}
