package com.jetbrains.php.lang.psi.resolve.types;

import org.jetbrains.annotations.NotNull;

/**
 * Types of callbacks that a doc comment declares. Only the signing of its signatures is written
 * here: no provider completes them in this build.
 */
public final class PhpDocCallbackTP {
  public static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('\u1896');

  private PhpDocCallbackTP() {
  }

  /**
   * Deferred signatures are wrapped by this key; resolved types stay as they are.
   */
  public static @NotNull String sign(@NotNull String type) {
    return PhpType.isUnresolved(type) ? KEY.sign(type) : type;
  }
}
