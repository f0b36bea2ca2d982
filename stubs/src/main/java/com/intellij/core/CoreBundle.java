// Stand-in for the IDE platform's CoreBundle: the core messages (here the message key is given back as is).
package com.intellij.core;

import org.jetbrains.annotations.NotNull;

public final class CoreBundle {
  private CoreBundle() {
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return key;
  }
}
