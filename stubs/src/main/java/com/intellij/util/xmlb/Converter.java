// Stand-in for the IDE platform's xmlb Converter: turns a property value into the text stored in XML and back.
package com.intellij.util.xmlb;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Converter<T> {
  @Nullable
  public abstract T fromString(@NotNull String value);

  @Nullable
  public abstract String toString(@NotNull T value);
}
