package com.jetbrains.php.lang.psi.resolve.types;

import org.jetbrains.annotations.Nullable;

/**
 * The signatures of array keys: the type of the keys of an array.
 */
public final class PhpKeyTypeProvider {
  private PhpKeyTypeProvider() {
  }

  public static boolean isArrayKeySignature(@Nullable String type) {
    return PhpTypeSignatureKey.ARRAY_KEY.isSigned(type);
  }
}
