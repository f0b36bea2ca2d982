/*
 * Declares the stub view of a class member: the raw modifier flag byte and boolean checks for
 * static, final, abstract, private and protected.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.PhpClassMember;

/**
 * @param <T> Type method or field.
 */
public interface PhpMemberStub<T extends PhpClassMember> extends PhpTypedStub<T> {

  byte getFlags();

  boolean isStatic();

  boolean isFinal();

  boolean isAbstract();

  boolean isPrivate();

  boolean isProtected();
}
