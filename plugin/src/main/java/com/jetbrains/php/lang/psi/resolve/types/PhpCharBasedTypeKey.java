/*
 * A type key identified by one character: is tests for that character, and sign writes "#", the
 * character, then the index (a null index becomes "null").
 */
package com.jetbrains.php.lang.psi.resolve.types;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpCharBasedTypeKey implements PhpTypeKey {
  public abstract char getKey();

  @Override
  public boolean is(char c) {
    return c == getKey();
  }

  @Override
  public @NotNull String sign(@Nullable CharSequence index) {
    return "#" + getKey() + index;
  }
}
