/*
 * Graph node for a global constant; its only behaviour is sending PHP visitors to
 * visitRefConstant, while other visitors get visitElement through the base class.
 */
package com.jetbrains.php.lang.inspections.reference.elements;

import com.jetbrains.php.lang.inspections.reference.visitors.PhpRefVisitor;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import org.jetbrains.annotations.NotNull;

public class PhpRefConstantImpl extends PhpRefElementImpl implements PhpRefConstant {
  public PhpRefConstantImpl(@NotNull String name, PhpPsiElement constant) {
    super(name, constant);
  }

  @Override
  protected void accept(@NotNull PhpRefVisitor visitor) {
    visitor.visitRefConstant(this);
  }
}
