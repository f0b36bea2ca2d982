/*
 * Stub for a PHPDoc property that keeps only what PhpNamedStubBase stores: parent, element type,
 * name and PhpType.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpNamedStubBase;

import org.jetbrains.annotations.NotNull;

public class PhpDocPropertyStubImpl extends PhpNamedStubBase<PhpDocProperty> implements PhpDocPropertyStub {
  public PhpDocPropertyStubImpl(final StubElement parent, final @NotNull IStubElementType elementType, final StringRef name, final @NotNull PhpType type) {
    // Every property stub passes the same fixed zero as the last base-class argument.
    super(parent, elementType, name, type, (short) 0);
  }
}
