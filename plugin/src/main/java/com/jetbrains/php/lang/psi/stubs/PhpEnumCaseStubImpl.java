/*
 * An enum case stub that keeps nothing beyond what PhpNamedStubBase stores. The name, type and
 * packed flags are handed to the base unchanged, and its getters answer from there.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;

public class PhpEnumCaseStubImpl extends PhpNamedStubBase<PhpEnumCase> implements PhpEnumCaseStub {
  public PhpEnumCaseStubImpl(StubElement parent, @NotNull IStubElementType elementType, StringRef name, @NotNull PhpType type,
                             short flags) {
    super(parent, elementType, name, type, flags);
  }
}
