package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.elements.MemberReference;

/**
 * The base of member references ($a->b, A::b, $a?->b): a reference with a class part and a member name.
 */
public abstract class PhpBaseMemberReference extends PhpReferenceImpl implements MemberReference {
  protected PhpBaseMemberReference(ASTNode node) {
    super(node);
  }
}
