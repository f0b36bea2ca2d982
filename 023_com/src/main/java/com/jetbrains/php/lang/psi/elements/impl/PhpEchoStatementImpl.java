/*
 * PSI node for a PHP echo statement: argument handling comes from its superclass, and PHP-aware
 * visitors get visitPhpEchoStatement while any other visitor gets the generic visitElement.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpEchoStatementImpl extends StatementWithArgumentsImpl implements PhpEchoStatement {
  public PhpEchoStatementImpl(ASTNode astNode) {
    super(astNode);
  }

  public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
    if (psiElementVisitor instanceof PhpElementVisitor)
      ((PhpElementVisitor)psiElementVisitor).visitPhpEchoStatement(this);
    else
      psiElementVisitor.visitElement(this);
  }
}
