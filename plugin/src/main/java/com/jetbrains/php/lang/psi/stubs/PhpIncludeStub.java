package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.jetbrains.php.lang.psi.elements.Include;

/**
 * The stub of an include or require expression: the file name it names, where it is known.
 */
public interface PhpIncludeStub extends StubElement<Include> {
  String getFileName();
}
