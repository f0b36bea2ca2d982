/*
 * Holds a class member's modifiers as one byte of bit flags, one bit per modifier, and answers
 * each modifier query with a mask test. packFlags builds the byte from booleans. The constructor
 * stores the byte unchanged and also hands the deprecated bit to the base class, so the byte and
 * the base's deprecation state agree.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

public class PhpMemberStubImpl<T extends PhpClassMember> extends PhpTypedStubBase<T> implements PhpMemberStub<T> {

  private final byte myFlags;

  /**
   * Each modifier owns a distinct bit, so the masks combine with OR and can be tested
   * independently.
   */
  private static final byte STATIC    = 0x1;
  private static final byte ABSTRACT  = 0x2;
  private static final byte FINAL     = 0x4;
  private static final byte PRIVATE   = 0x8;
  private static final byte PROTECTED = 0x10;
  private static final byte DEPRECATED = 0x20;

  public PhpMemberStubImpl(StubElement parent, IStubElementType elementType, StringRef name, byte flags, PhpType type) {
    // The deprecated state is derived from the flag byte rather than passed separately, which
    // keeps it tied to the stored flags.
    super(parent, elementType, name, type, (flags & DEPRECATED) != 0);
    myFlags = flags;
  }

  public byte getFlags() {
    return myFlags;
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

  public boolean isDeprecated() {
    return (myFlags & DEPRECATED) != 0;
  }

  /**
   * Example: a static final deprecated member packs to 0x1 | 0x4 | 0x20 = 0x25, so isStatic,
   * isFinal and isDeprecated return true and the other checks return false.
   */
  public static byte packFlags(boolean isStatic, boolean isAbstract, boolean isFinal, boolean isPrivate, boolean isProtected, boolean isDeprecated) {
    byte f = 0;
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
    if (isDeprecated) {
      f |= DEPRECATED;
    }
    return f;
  }
}
