/*
 * Packs a PHP method's modifiers into the short flag word held by the typed-stub base class and
 * reads them back. packFlags turns booleans into that word, the caller passes the word to the
 * constructor, and each is* accessor tests one bit with a mask. For example, packFlags(true,
 * false, true, false, false, false, false) yields 0x0001 | 0x0004 = 0x0005, so isStatic and
 * isFinal return true and the other accessors return false.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

public class PhpMethodStubImpl extends PhpTypedStubBase<Method> implements PhpMethodStub {
  private static final short STATIC = 0x0001;
  private static final short ABSTRACT = 0x0002;
  private static final short FINAL = 0x0004;

  /**
   * Access uses two independent bits, so a stub with neither bit set reports false from both
   * isPrivate and isProtected.
   */
  private static final short PRIVATE = 0x0008;
  private static final short PROTECTED = 0x0010;

  public PhpMethodStubImpl(StubElement parent, @NotNull IStubElementType elementType, StringRef name, short flags, PhpType type) {
    super(parent, elementType, name, type, flags);
  }

  @Override
  public boolean isStatic() {
    return (myFlags & STATIC) != 0;
  }

  @Override
  public boolean isFinal() {
    return (myFlags & FINAL) != 0;
  }

  @Override
  public boolean isAbstract() {
    return (myFlags & ABSTRACT) != 0;
  }

  @Override
  public boolean isPrivate() {
    return (myFlags & PRIVATE) != 0;
  }

  @Override
  public boolean isProtected() {
    return (myFlags & PROTECTED) != 0;
  }

  public static short packFlags(boolean isStatic, boolean isAbstract, boolean isFinal, boolean isPrivate, boolean isProtected,
      boolean isDeprecated, boolean isInternal) {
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
    // deprecated and internal bits are shared by all typed stubs
    if (isDeprecated) {
      f |= 0x4000;
    }
    if (isInternal) {
      f |= 0x2000;
    }
    return f;
  }
}
