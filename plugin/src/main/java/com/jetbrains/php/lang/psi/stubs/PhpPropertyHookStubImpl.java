/*
 * A property hook stub that adds the hook kind and the declared type to the name, type and flags
 * kept by PhpNamedStubBase. packFlags builds the flags from the PSI when the stub is created, and
 * each is-method tests one bit of them.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPropertyHookStubImpl extends PhpNamedStubBase<PhpPropertyHook> implements PhpPropertyHookStub {
  /**
   * Low bits hold the hook's own flags; the high bits are the shared deprecated and internal ones.
   */
  private static final short ABSTRACT = 1;
  /**
   * Each mark has its own power-of-two bit so the marks can be combined: an abstract hook written
   * with => gets 1 | 8 = 9 in its low bits.
   */
  private static final short FINAL = 2;
  private static final short RETURNS_REFERENCE = 4;
  private static final short SHORT = 8;

  private final @Nullable PhpPropertyHook.PhpPropertyHookType myHookType;
  private final @NotNull PhpType myDeclaredType;

  public PhpPropertyHookStubImpl(StubElement parent, @NotNull IStubElementType elementType, StringRef name, @NotNull PhpType type,
                                 short flags, @Nullable PhpPropertyHook.PhpPropertyHookType hookType, @NotNull PhpType declaredType) {
    super(parent, elementType, name, type, flags);
    myHookType = hookType;
    myDeclaredType = declaredType;
  }

  @Override
  public @Nullable PhpPropertyHook.PhpPropertyHookType getHookType() {
    return myHookType;
  }

  @Override
  public @NotNull PhpType getDeclaredType() {
    return myDeclaredType;
  }

  @Override
  public boolean isAbstract() {
    // myFlags comes from the base stub; a nonzero AND with the mask means the mark was set when
    // the flags were packed.
    return (myFlags & ABSTRACT) != 0;
  }

  @Override
  public boolean isFinal() {
    return (myFlags & FINAL) != 0;
  }

  @Override
  public boolean isReturningByReference() {
    return (myFlags & RETURNS_REFERENCE) != 0;
  }

  @Override
  public boolean isShort() {
    return (myFlags & SHORT) != 0;
  }

  public static short packFlags(@NotNull PhpPropertyHook psi) {
    // Starts from the shared deprecated and internal bits, then ORs in each hook mark that holds.
    short f = packFlags(psi.isDeprecated(), psi.isInternal());
    if (psi.isAbstract()) f |= ABSTRACT;
    if (psi.isFinal()) f |= FINAL;
    if (psi.isReturningByReference()) f |= RETURNS_REFERENCE;
    if (psi.isShort()) f |= SHORT;
    return f;
  }
}
