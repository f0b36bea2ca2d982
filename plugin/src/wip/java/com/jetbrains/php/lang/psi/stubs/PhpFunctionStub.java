package com.jetbrains.php.lang.psi.stubs;

import java.util.Collection;

import com.jetbrains.php.lang.psi.elements.Function;

/**
 * Typed stub for a function; adds no members.
 */
public interface PhpFunctionStub extends PhpTypedStub<Function> {
  /**
   * The exceptions the doc comment says the function throws.
   */
  Collection<String> getDocExceptions();
}
