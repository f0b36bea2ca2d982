// Stand-in for the Gherkin plug-in's GherkinTableImpl: a step's table, whose first row is its header.
package org.jetbrains.plugins.cucumber.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.psi.GherkinElementTypes;
import org.jetbrains.plugins.cucumber.psi.GherkinTable;
import org.jetbrains.plugins.cucumber.psi.GherkinTableRow;

public class GherkinTableImpl extends ASTWrapperPsiElement implements GherkinTable {
  public GherkinTableImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public @Nullable GherkinTableRow getHeaderRow() {
    ASTNode header = getNode().findChildByType(GherkinElementTypes.TABLE_HEADER_ROW);
    return header == null ? null : (GherkinTableRow)header.getPsi();
  }
}
