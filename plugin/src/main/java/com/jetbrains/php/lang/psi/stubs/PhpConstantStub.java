package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.Constant;
import org.jetbrains.annotations.NotNull;

/**
 * Stub for a constant, exposing its case-sensitivity and declaration-style flags.
 */
public interface PhpConstantStub extends PhpTypedStub<Constant> {
  boolean isCaseSensitive();
  boolean is53Const();

  /**
   * The namespace the constant is declared in, "\" for the global one.
   */
  @NotNull
  String getNamespaceName();

  /**
   * The value as written, for presentation.
   */
  String getValuePresentation();
}
