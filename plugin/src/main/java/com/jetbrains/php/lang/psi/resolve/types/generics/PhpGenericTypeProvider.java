package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.jetbrains.php.lang.psi.resolve.types.PhpCharBasedTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpCharTypeKey;

/**
 * Types that stand for a template type (@template) of a generic function or class. Only the key of
 * its signatures is written here: no provider makes them in this build, so no type carries them.
 */
public final class PhpGenericTypeProvider {
  public static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('\u1892');

  private PhpGenericTypeProvider() {
  }
}
