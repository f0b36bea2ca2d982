package com.jetbrains.php.lang.psi.resolve.types;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Marks deferred type signatures: a signed string is "#", the key's character, then the subject,
 * e.g. "#C\Foo". The signature is completed later (PhpType.global) by whoever owns the key.
 */
public interface PhpTypeKey {
  char getKey();

  /**
   * Whether c is this key's character.
   */
  boolean is(char c);

  @NotNull
  String sign(@Nullable CharSequence subject);

  /**
   * Whether s is a signature of this key.
   */
  default boolean signed(@Nullable CharSequence s) {
    return s != null && s.length() >= 2 && s.charAt(0) == '#' && is(s.charAt(1));
  }
}
