package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner;
import org.jetbrains.annotations.Nullable;

/**
 * A stub that keeps what a #[Deprecated] attribute says of its element.
 */
public interface PhpDeprecationInfoOwnerStub {
  @Nullable
  PhpDeprecationAttributeOwner.PhpDeprecationInfo getDeprecationInfo();
}
