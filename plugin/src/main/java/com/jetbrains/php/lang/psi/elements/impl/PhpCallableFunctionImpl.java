package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.List;

/**
 * A first-class callable made from a function, f(...): it names and resolves to the function as a
 * call does, but is no call; its type (a Closure) comes from the first-class callable type provider.
 */
public class PhpCallableFunctionImpl extends FunctionReferenceImpl implements PhpCallableFunction {
  public PhpCallableFunctionImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)visitor).visitPhpCallableFunction(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  /** The parts of the function's signature, one per alternative. */
  @Override
  public @NotNull Collection<String> getSignatureParts() {
    String signature = getSignature();
    return signature.isEmpty() ? List.of() : List.of(signature.split("\\|"));
  }
}
