/*
 * Parameter stub whose boolean properties live as bits of the short flag value held by the named
 * stub base. packFlags builds the low three bits and the is* getters test them, while the default
 * value text is kept in its own field.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpParameterStubImpl extends PhpNamedStubBase<Parameter> implements PhpParameterStub {

  /**
   * Bit layout: 1 by reference, 2 optional, 4 variadic, 8 computable default; any new flag needs a
   * bit outside these.
   */
  private static final int PASS_BY_REF = 1;
  private static final int OPTIONAL = 1 << 1;
  private static final int VARIADIC = 1 << 2;
  /** Set when the default value can be computed at compile time (see ParameterImpl). */
  public static final int COMPUTABLE_DEFAULT = 1 << 3;


  private final StringRef myDefaultValuePresentation;

  public PhpParameterStubImpl(StubElement parent,
                              @NotNull IStubElementType elementType,
                              StringRef name,
                              short flags,
                              PhpType type,
                              @Nullable StringRef defaultValuePresentation) {
    super(parent, elementType, name, type, flags);

    myDefaultValuePresentation = defaultValuePresentation;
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

  @Override
  @Nullable
  public String getDefaultValuePresentation() {
    // The presentation may be absent, so null is returned instead of being dereferenced.
    return myDefaultValuePresentation != null ? myDefaultValuePresentation.getString() : null;
  }

  public boolean isComputableCompileTimeDefaultValue() {
    return (myFlags & COMPUTABLE_DEFAULT) != 0;
  }

  /**
   * Leaves bit 3 clear, so callers must OR in COMPUTABLE_DEFAULT themselves; for example, optional
   * alone gives 2.
   */
  public static short packFlags(boolean passByRef, boolean optional, boolean variadic) {
    short f = 0;
    if (passByRef) {
      f |= PASS_BY_REF;
    }
    if (optional) {
      f |= OPTIONAL;
    }
    if (variadic) {
      f |= VARIADIC;
    }
    return f;
  }
}
