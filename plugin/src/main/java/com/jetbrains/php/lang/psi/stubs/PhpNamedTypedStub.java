package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.jetbrains.annotations.Nullable;

/**
 * A named stub that also keeps the version its element is deprecated since.
 */
public interface PhpNamedTypedStub<T extends PhpNamedElement> extends PhpNamedStub<T> {
  @Nullable
  String getDeprecatedSinceVersion();
}
