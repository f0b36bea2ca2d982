package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;

import java.util.List;

/**
 * The stub of an attribute: the attribute class FQN and its arguments.
 */
public interface PhpAttributeStub extends StubElement<PhpAttribute> {
  String getFQN();

  List<PhpExpectedFunctionArgument> getArguments();
}
