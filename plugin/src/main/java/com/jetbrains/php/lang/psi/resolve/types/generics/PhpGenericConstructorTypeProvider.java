package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.jetbrains.php.lang.psi.resolve.types.PhpCharBasedTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpCharTypeKey;

/**
 * Types of new expressions of generic classes, whose template types come from the constructor's
 * arguments. Only the key of its signatures is written here: no provider makes them in this build,
 * so no type carries them.
 */
public final class PhpGenericConstructorTypeProvider {
  public static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('\u1891');

  private PhpGenericConstructorTypeProvider() {
  }
}
