// Stand-in for the Gherkin plug-in's GherkinPystringImpl: a step's doc string, its lines from """ to """.
package org.jetbrains.plugins.cucumber.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.cucumber.psi.GherkinPystring;

public class GherkinPystringImpl extends ASTWrapperPsiElement implements GherkinPystring {
  public GherkinPystringImpl(@NotNull ASTNode node) {
    super(node);
  }
}
