package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.PhpEnumCase;

/**
 * The stub of an enum case: its name and type.
 */
public interface PhpEnumCaseStub extends PhpNamedStub<PhpEnumCase> {
  short getFlags();
}
