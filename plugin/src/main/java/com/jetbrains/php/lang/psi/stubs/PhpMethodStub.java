package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.Method;

import java.util.Collection;

/**
 * Method stub: the member flags and the exceptions the doc comment declares.
 */
public interface PhpMethodStub extends PhpMemberStub<Method> {
  /**
   * The exceptions the doc comment says the method throws.
   */
  Collection<String> getDocExceptions();
}
