// Stand-in for the Gherkin plug-in's GherkinTableRow: a row of a step table.
package org.jetbrains.plugins.cucumber.psi;

import java.util.List;

public interface GherkinTableRow extends GherkinPsiElement {
  List<GherkinTableCell> getPsiCells();
}
