// Stand-in for the Gherkin plug-in's GherkinTableRowImpl: a line of a step's table and its cells.
package org.jetbrains.plugins.cucumber.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.cucumber.psi.GherkinTableCell;
import org.jetbrains.plugins.cucumber.psi.GherkinTableRow;

import java.util.ArrayList;
import java.util.List;

public class GherkinTableRowImpl extends ASTWrapperPsiElement implements GherkinTableRow {
  public GherkinTableRowImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public List<GherkinTableCell> getPsiCells() {
    List<GherkinTableCell> cells = new ArrayList<>();
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof GherkinTableCell cell) cells.add(cell);
    }
    return cells;
  }
}
