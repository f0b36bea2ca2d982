package com.jetbrains.php.lang.inspections.reference.elements;

import com.jetbrains.php.lang.inspections.reference.visitors.PhpRefVisitor;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import org.jetbrains.annotations.NotNull;

/** A namespace block of the reference graph; its top-level code refers to what it uses. */
public class PhpRefNamespaceImpl extends PhpRefElementImpl {
  public PhpRefNamespaceImpl(@NotNull String name, PhpPsiElement namespace) {
    super(name, namespace);
  }

  @Override
  protected void accept(@NotNull PhpRefVisitor visitor) {
    visitor.visitRefNamespace(this);
  }
}
