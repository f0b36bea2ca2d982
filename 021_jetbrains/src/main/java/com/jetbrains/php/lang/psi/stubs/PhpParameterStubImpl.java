/*
 * Parameter stub that packs two booleans into a flag byte and tests each bit on demand. It is
 * never marked deprecated.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

public class PhpParameterStubImpl extends PhpTypedStubBase<Parameter> implements PhpParameterStub {

  private final byte myFlags;

  /**
   * Only these two bits are defined, so the higher bits of myFlags stay zero when the byte comes
   * from packFlags.
   */
  private static final int PASS_BY_REF = 0x1;
  private static final int OPTIONAL = 0x2;

  public PhpParameterStubImpl(StubElement parent, IStubElementType elementType, StringRef name, byte flags, PhpType type) {
    super(parent, elementType, name, type, false);
    myFlags = flags;
  }

  public boolean isPassByRef() {
    return (myFlags & PASS_BY_REF) != 0;
  }

  public boolean isOptional() {
    return (myFlags & OPTIONAL) != 0;
  }

  public int getFlags() {
    return myFlags;
  }

  /**
   * Example: a by-reference optional parameter packs to 0x1 | 0x2 = 0x3, and both checks return
   * true. A parameter with neither property packs to 0.
   */
  public static byte packFlags(boolean isPassByRef, boolean isOptional) {
    byte f = 0;
    if (isPassByRef) {
      f |= PASS_BY_REF;
    }
    if (isOptional) {
      f |= OPTIONAL;
    }
    return f;
  }
}
