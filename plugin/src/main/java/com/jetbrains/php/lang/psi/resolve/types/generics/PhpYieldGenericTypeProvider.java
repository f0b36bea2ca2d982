package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.jetbrains.php.lang.psi.resolve.types.PhpCharBasedTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpCharTypeKey;

/**
 * Types of the values a generator declared with generic @return yields. Only the key of its
 * signatures is written here: no provider makes them in this build, so no type carries them.
 */
public final class PhpYieldGenericTypeProvider {
  public static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('\u1893');

  private PhpYieldGenericTypeProvider() {
  }
}
