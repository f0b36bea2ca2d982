/*
 * Represents a PHP global statement and makes the variables it lists visible to declaration
 * lookup. Each listed variable is offered to the scope processor, and the superclass runs only if
 * none of them stopped the walk.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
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
    }
    else {
      // Visitors that are not PHP-aware get the superclass behaviour.
      super.accept(psiElementVisitor);
    }
  }

  public Variable[] getVariables() {
    return findChildrenByClass(Variable.class);    
  }

  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent, @NotNull PsiElement place) {
    // Every listed variable is offered whatever lastParent is, and a false return from the
    // processor ends the lookup at once.
    for (Variable variable : getVariables()) {
      if (!processor.execute(variable, state)) return false;
    }

    return super.processDeclarations(processor, state, lastParent, place);
  }
}
