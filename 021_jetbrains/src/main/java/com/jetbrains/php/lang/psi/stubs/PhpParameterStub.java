/*
 * Declares a parameter stub's by-reference and optional checks and its raw flag value.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.Parameter;

public interface PhpParameterStub extends PhpTypedStub<Parameter> {

  boolean isPassByRef();

  boolean isOptional();

  public int getFlags();

}
