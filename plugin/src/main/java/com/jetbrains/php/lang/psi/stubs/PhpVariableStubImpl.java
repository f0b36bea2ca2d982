package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

/**
 * Stub for a variable that stores its name and type; it has no state of its own.
 */
public class PhpVariableStubImpl extends PhpNamedStubBase<Variable> implements PhpVariableStub {

  public PhpVariableStubImpl(StubElement parent, @NotNull IStubElementType elementType, StringRef name, PhpType type) {
    // The type given is stored as is; the extra short is always 0.
    super(parent, elementType, name, type, (short)0);
  }

}
