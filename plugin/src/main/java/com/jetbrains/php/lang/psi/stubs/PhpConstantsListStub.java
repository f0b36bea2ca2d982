package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.jetbrains.php.lang.psi.elements.PhpConstantsList;

/**
 * The stub of a list of global constants (const A = 1, B = 2;); the constants are its children.
 */
public interface PhpConstantsListStub extends StubElement<PhpConstantsList> {
}
