package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.Function;

import java.util.Collection;

/**
 * Typed stub for a function.
 */
public interface PhpFunctionStub extends PhpTypedStub<Function> {
  /**
   * The exceptions the doc comment says the function throws.
   */
  Collection<String> getDocExceptions();

  /** Whether the function is declared to return by reference. */
  boolean isReturningByReference();
}
