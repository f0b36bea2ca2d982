package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs;

import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.psi.stubs.PhpNamedTypedStub;

/**
 * Stub of a method declared by a doc tag.
 */
public interface PhpDocMethodStub extends PhpNamedTypedStub<PhpDocMethod> {
  boolean isStatic();

  short getFlags();
}
