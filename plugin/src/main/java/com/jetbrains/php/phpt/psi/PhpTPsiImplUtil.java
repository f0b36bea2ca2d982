package com.jetbrains.php.phpt.psi;

/**
 * Holder with a private constructor, so it cannot be instantiated; it declares no helpers.
 */
public final class PhpTPsiImplUtil {
  private PhpTPsiImplUtil() {
  }
}
