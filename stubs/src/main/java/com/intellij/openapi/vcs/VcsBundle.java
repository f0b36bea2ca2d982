// Stand-in for the IDE platform's VcsBundle: version-control messages (the key itself stands for the text).
package com.intellij.openapi.vcs;

import org.jetbrains.annotations.NotNull;

public final class VcsBundle {
  private VcsBundle() {
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return key;
  }
}
