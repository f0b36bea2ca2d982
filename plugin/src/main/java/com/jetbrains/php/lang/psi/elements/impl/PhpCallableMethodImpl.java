package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.PhpCallableMethod;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * A first-class callable made from a method, $a->m(...) or A::m(...): it names and resolves to the
 * method as a call does, but is no call; its type (a Closure) comes from the first-class callable
 * type provider.
 */
public class PhpCallableMethodImpl extends MethodReferenceImpl implements PhpCallableMethod {
  public PhpCallableMethodImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)visitor).visitPhpCallableMethod(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
