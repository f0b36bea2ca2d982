// Stand-in for the Gherkin plug-in's GherkinTableCellImpl: a cell of a step's table, named by its text.
package org.jetbrains.plugins.cucumber.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.cucumber.psi.GherkinTableCell;

public class GherkinTableCellImpl extends ASTWrapperPsiElement implements GherkinTableCell {
  public GherkinTableCellImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public String getName() {
    return getText();
  }

  @Override
  public PsiElement setName(String name) {
    throw new UnsupportedOperationException("A table cell is not renamed here");
  }
}
