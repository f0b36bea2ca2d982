/*
 * Syntax-tree element for an implements clause; getReferenceElements collects its ClassReference
 * children through PhpPsiUtil.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ImplementsList;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ImplementsListImpl extends PhpASTElementImpl implements ImplementsList{
  public ImplementsListImpl(ASTNode node) {
    super(node);
  }

  @NotNull
  public List<ClassReference> getReferenceElements() {
    return PhpPsiUtil.getChildren(this, ClassReference.INSTANCEOF);
  }
}
