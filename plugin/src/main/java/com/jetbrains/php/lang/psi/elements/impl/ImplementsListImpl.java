/*
 * Represents a class's implements clause: getReferenceElements returns its children filtered by
 * ClassReference.INSTANCEOF, so separators and whitespace between the interface names are
 * excluded.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.BasicPhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ImplementsList;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ImplementsListImpl extends PhpASTElementImpl implements ImplementsList {

  public ImplementsListImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull List<ClassReference> getReferenceElements() {
    return BasicPhpPsiUtil.getChildren(this, ClassReference.INSTANCEOF);
  }
}
