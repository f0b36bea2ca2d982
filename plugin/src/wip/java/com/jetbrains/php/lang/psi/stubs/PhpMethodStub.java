package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.Method;

/**
 * Method stub; reuses member flags with no extra members.
 */
public interface PhpMethodStub extends PhpMemberStub<Method> {
}
