/*
 * Typed stub contract for class members, exposing the static, final, abstract and visibility
 * flags.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.PhpClassMember;

public interface PhpMemberStub<T extends PhpClassMember> extends PhpTypedStub<T> {
  boolean isStatic();
  boolean isFinal();
  boolean isAbstract();
  boolean isPrivate();
  boolean isProtected();
}
