// Stand-in for the Gherkin plug-in's GherkinTableCell: a cell of a step table.
package org.jetbrains.plugins.cucumber.psi;

import com.intellij.psi.PsiNamedElement;

public interface GherkinTableCell extends GherkinPsiElement, PsiNamedElement {
}
