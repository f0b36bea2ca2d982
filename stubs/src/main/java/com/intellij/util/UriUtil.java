// Stand-in for the IDE platform's UriUtil: helpers for URLs.
package com.intellij.util;

import com.intellij.openapi.util.Couple;
import org.jetbrains.annotations.NotNull;

public final class UriUtil {
  private UriUtil() {
  }

  /** The scheme and the rest of the URL ("http", "host/path"); an empty scheme when the URL has none. */
  public static @NotNull Couple<String> splitScheme(@NotNull String url) {
    int index = url.indexOf("://");
    return index < 0 ? Couple.of("", url) : Couple.of(url.substring(0, index), url.substring(index + 3));
  }
}
