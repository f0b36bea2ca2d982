package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.Constant;

/**
 * Stub for a constant, exposing its case-sensitivity and declaration-style flags.
 */
public interface PhpConstantStub extends PhpTypedStub<Constant> {
  boolean isCaseSensitive();
  boolean is53Const();
}
