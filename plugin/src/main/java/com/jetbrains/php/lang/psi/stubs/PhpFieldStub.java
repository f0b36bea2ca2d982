package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.Field;

/**
 * Stub for a class field; isConstant tells a class constant from a property.
 */
public interface PhpFieldStub extends PhpMemberStub<Field> {
  boolean isConstant();

  /**
   * The default value as written, for presentation.
   */
  String getDefaultValuePresentation();
}
