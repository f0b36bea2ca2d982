package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.function.Function;

/**
 * The base of member references ($a->b, A::b, $a?->b): a reference with a class part and a member name.
 */
public abstract class PhpBaseMemberReference extends PhpReferenceImpl implements MemberReference {
  protected PhpBaseMemberReference(ASTNode node) {
    super(node);
  }

  /** The members this reference names in the classes the provider gives for its class part. */
  public abstract Collection<? extends PhpNamedElement> resolveGlobal(Function<PhpExpression, PhpType> classReferenceTypeProvider);
}
