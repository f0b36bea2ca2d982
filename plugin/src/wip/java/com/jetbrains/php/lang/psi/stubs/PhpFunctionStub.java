package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.Function;

/**
 * Typed stub for a function; adds no members.
 */
public interface PhpFunctionStub extends PhpTypedStub<Function> {
}
