package com.jetbrains.php.lang.inspections.reference.elements;

import com.jetbrains.php.lang.inspections.reference.visitors.PhpRefVisitor;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import org.jetbrains.annotations.NotNull;

public class PhpRefFunctionImpl extends PhpRefElementImpl implements PhpRefFunction {
  private boolean myImplicitlyUsed;

  public PhpRefFunctionImpl(@NotNull String name, PhpPsiElement function) {
    super(name, function);
  }

  /** Used by a way the graph has no edge for (a callback name, a registered hook). */
  public boolean getImplicitlyUsed() {
    return myImplicitlyUsed;
  }

  public void setImplicitlyUsed(boolean implicitlyUsed) {
    myImplicitlyUsed = implicitlyUsed;
  }

  @Override
  protected void accept(@NotNull PhpRefVisitor visitor) {
    visitor.visitRefFunction(this);
  }
}
