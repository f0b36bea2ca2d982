/*
 * Stub for a class member that stores its type and a short of flags for static, abstract, final,
 * private and protected. packFlags sets these bits and the is-methods test them. Deprecated and
 * internal share the same short at 0x4000 and 0x2000.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

public class PhpMemberStubImpl<T extends PhpClassMember> extends PhpTypedStubBase<T> implements PhpMemberStub<T> {
  /**
   * Bits: 1 static, 2 abstract, 4 final, 8 private, 16 protected. A member with neither 8 nor 16
   * set reports false from both isPrivate and isProtected.
   */
  private final static short STATIC = 1;
  private final static short ABSTRACT = STATIC << 1;
  private final static short FINAL = STATIC << 2;
  private final static short PRIVATE = STATIC << 3;
  private final static short PROTECTED = STATIC << 4;

  public PhpMemberStubImpl(StubElement parent,
                           @NotNull IStubElementType elementType,
                           StringRef name,
                           short flags,
                           PhpType type)
  {
    super(parent, elementType, name, type, flags);
  }

  public boolean isStatic() {
    return (myFlags & STATIC) != 0;
  }

  public boolean isFinal() {
    return (myFlags & FINAL) != 0;
  }

  public boolean isAbstract() {
    return (myFlags & ABSTRACT) != 0;
  }

  public boolean isPrivate() {
    return (myFlags & PRIVATE) != 0;
  }

  public boolean isProtected() {
    return (myFlags & PROTECTED) != 0;
  }

  public static short packFlags(
    boolean isStatic,
    boolean isAbstract,
    boolean isFinal,
    boolean isPrivate,
    boolean isProtected,
    boolean isDeprecated,
    boolean isInternal
  )
  {
    // For example, a private static final member packs to 1|4|8 = 13.
    short f = 0;
    if (isStatic) {
      f |= STATIC;
    }
    if (isAbstract) {
      f |= ABSTRACT;
    }
    if (isFinal) {
      f |= FINAL;
    }
    if (isPrivate) {
      f |= PRIVATE;
    }
    if (isProtected) {
      f |= PROTECTED;
    }

    // deprecated flag
    if (isDeprecated) {
      f |= 0x4000;
    }

    // internal flag
    if (isInternal) {
      f |= 0x2000;
    }

    return f;
  }
}
