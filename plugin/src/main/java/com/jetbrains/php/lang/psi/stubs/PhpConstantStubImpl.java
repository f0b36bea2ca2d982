/*
 * Stub for a PHP constant that holds its namespace, its value text for display, and a short of
 * flags. packFlags builds the flags and the two is-methods read them. Bit 1 backs isCaseSensitive,
 * bit 2 backs is53Const, and 0x4000 and 0x2000 mark deprecated and internal.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

public class PhpConstantStubImpl extends PhpNamedStubBase<Constant> implements PhpConstantStub {
  private final static short CASE_SENSITIVE = 1;
  private final static short IS_53_CONST = CASE_SENSITIVE << 1;

  private final StringRef myNamespace;
  private final String myValuePresentation;

  public PhpConstantStubImpl(StubElement parent, @NotNull IStubElementType elementType, StringRef name, StringRef namespace,
                             PhpType type, short flags, String valuePresentation) {
    super(parent, elementType, name, type, flags);
    myNamespace = namespace;
    myValuePresentation = valuePresentation;
  }

  @Override
  public @NotNull String getNamespaceName() {
    // Returns an empty string when no namespace was stored, which keeps the @NotNull contract.
    return myNamespace != null ? myNamespace.getString() : "";
  }

  @Override
  public String getValuePresentation() {
    return myValuePresentation;
  }

  public boolean isCaseSensitive() {
    return (myFlags & CASE_SENSITIVE) != 0;
  }

  public boolean is53Const() {
    return (myFlags & IS_53_CONST) != 0;
  }

  public static short packFlags(boolean isDeprecated, boolean isInternal, boolean isCaseSensitiveConst, boolean is53const) {
    // For example, a deprecated case-sensitive constant packs to 0x4000|1 = 0x4001.
    short f = 0;
    if (isDeprecated) {
      f |= 0x4000;
    }
    if (isInternal) {
      f |= 0x2000;
    }
    if (isCaseSensitiveConst) {
      f |= CASE_SENSITIVE;
    }
    if (is53const) {
      f |= IS_53_CONST;
    }
    return f;
  }
}
