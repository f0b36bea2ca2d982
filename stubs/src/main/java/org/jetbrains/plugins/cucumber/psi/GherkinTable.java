// Stand-in for the Gherkin plug-in's GherkinTable: a step's table argument.
package org.jetbrains.plugins.cucumber.psi;

import org.jetbrains.annotations.Nullable;

public interface GherkinTable extends GherkinPsiElement {
  @Nullable
  GherkinTableRow getHeaderRow();
}
