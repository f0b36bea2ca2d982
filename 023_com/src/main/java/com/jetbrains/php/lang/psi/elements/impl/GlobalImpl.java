/*
 * PSI node for a PHP global statement. PHP-aware visitors get visitPhpGlobal, and other visitors
 * fall back to the statement's own accept.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class GlobalImpl extends StatementImpl implements Global {
  public GlobalImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
    if (psiElementVisitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor) psiElementVisitor).visitPhpGlobal(this);
    } else {
      super.accept(psiElementVisitor);
    }
  }

  public Variable[] getVariables() {
    // Only direct children of type Variable are returned; the keyword and separators are skipped.
    return findChildrenByClass(Variable.class);
  }
}
