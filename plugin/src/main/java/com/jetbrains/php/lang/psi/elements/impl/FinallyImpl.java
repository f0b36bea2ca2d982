/*
 * Represents a PHP finally block; it only adds visitor dispatch, sending PHP visitors to
 * visitPhpFinally and any other visitor to the generic visitElement.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.Finally;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class FinallyImpl extends ControlStatementImpl implements Finally {

  public FinallyImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor) visitor).visitPhpFinally(this);
    } else {
      visitor.visitElement(this);
    }
  }
}
