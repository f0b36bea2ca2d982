package com.jetbrains.php.lang.inspections.reference.elements;

import com.jetbrains.php.lang.inspections.reference.visitors.PhpRefVisitor;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import org.jetbrains.annotations.NotNull;

/** A PHP file of the reference graph; its top-level code refers to what it uses. */
public class PhpRefFileImpl extends PhpRefElementImpl {
  public PhpRefFileImpl(@NotNull String name, PhpPsiElement file) {
    super(name, file);
  }

  @Override
  protected void accept(@NotNull PhpRefVisitor visitor) {
    visitor.visitRefFile(this);
  }
}
