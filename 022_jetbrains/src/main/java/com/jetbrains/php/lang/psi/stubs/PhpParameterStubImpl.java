/*
 * Stores a PHP parameter's by-reference, optional and variadic markers as bits of the flag word
 * passed to the base class; packFlags builds the word and each is* accessor masks one bit.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

public class PhpParameterStubImpl extends PhpTypedStubBase<Parameter> implements PhpParameterStub {

  private static final int PASS_BY_REF = 0x0001;
  private static final int OPTIONAL = 0x0002;
  private static final int VARIADIC = 0x0004;

  public PhpParameterStubImpl(StubElement parent, @NotNull IStubElementType elementType, StringRef name, short flags, PhpType type) {
    super(parent, elementType, name, type, flags);
  }

  @Override
  public boolean isPassByRef() {
    return (myFlags & PASS_BY_REF) != 0;
  }

  @Override
  public boolean isOptional() {
    return (myFlags & OPTIONAL) != 0;
  }

  @Override
  public boolean isVariadic() {
    return (myFlags & VARIADIC) != 0;
  }

  /**
   * All three bits fit in the low byte, so the byte accumulator loses nothing through the implicit
   * narrowing in each compound assignment; for example, optional plus variadic gives 0x06.
   */
  public static short packFlags(boolean passByRef, boolean optional, boolean variadic) {
    byte f = 0;
    if (passByRef) {
      f |= PASS_BY_REF;
    }
    if (optional) {
      f |= OPTIONAL;
    }
    if (variadic) {
      f |= VARIADIC;
    }
    return (short) f;
  }
}
