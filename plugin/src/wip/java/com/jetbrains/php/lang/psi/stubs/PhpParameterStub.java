package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.Parameter;

/**
 * Stub for a parameter; the three flags are decoded from the shared flags short.
 */
public interface PhpParameterStub extends PhpTypedStub<Parameter> {
  boolean isPassByRef();

  boolean isOptional();

  boolean isVariadic();

  /**
   * The default value as written, for presentation.
   */
  String getDefaultValuePresentation();
}
