// Stand-in for the Gherkin plug-in's GherkinElementTypes: the composite elements of a feature file's tree (steps
// with their doc strings and tables).
package org.jetbrains.plugins.cucumber.psi;

import com.intellij.psi.tree.IFileElementType;

public interface GherkinElementTypes {
  IFileElementType GHERKIN_FILE = new IFileElementType("GHERKIN_FILE", GherkinLanguage.INSTANCE);
  GherkinElementType FEATURE = new GherkinElementType("feature");
  GherkinElementType SCENARIO = new GherkinElementType("scenario");
  GherkinElementType SCENARIO_OUTLINE = new GherkinElementType("scenario outline");
  GherkinElementType STEP = new GherkinElementType("step");
  GherkinElementType PYSTRING = new GherkinElementType("pystring");
  GherkinElementType TABLE = new GherkinElementType("table");
  GherkinElementType TABLE_HEADER_ROW = new GherkinElementType("table header row");
  GherkinElementType TABLE_ROW = new GherkinElementType("table row");
  GherkinElementType TABLE_CELL = new GherkinElementType("table cell");
}
