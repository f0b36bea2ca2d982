/*
 * Statement base class whose arguments are all direct children that are PhpPsiElement instances,
 * kept in source order.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StatementWithArguments;

import org.jetbrains.annotations.NotNull;

public class StatementWithArgumentsImpl extends StatementImpl implements StatementWithArguments {
  public StatementWithArgumentsImpl(ASTNode node) {
    super(node);
  }

  @Override
  public PhpPsiElement @NotNull [] getArguments() {
    return findChildrenByClass(PhpPsiElement.class);
  }
}
