package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;

/**
 * The stub of a use statement's list; the uses are its children.
 */
public interface PhpUseListStub extends StubElement<PhpUseList> {
}
