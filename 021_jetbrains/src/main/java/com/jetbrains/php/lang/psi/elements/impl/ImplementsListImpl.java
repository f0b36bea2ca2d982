/*
 * Holds the class references of an implements clause; getReferenceElements returns every
 * ClassReference child.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ImplementsList;

public class ImplementsListImpl extends PhpPsiElementImpl implements ImplementsList {
  public ImplementsListImpl(ASTNode astNode) {
    super(astNode);
  }

  public ClassReference[] getReferenceElements() {
    return findChildrenByClass(ClassReference.class);
  }
}
