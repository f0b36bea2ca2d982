// Stand-in for the IDE platform's ResourceUtil: reads a resource shipped with the program.
package com.intellij.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class ResourceUtil {
  private ResourceUtil() {
  }

  public static String loadText(URL url) throws IOException {
    if (url == null) throw new IOException("No such resource");
    try (InputStream in = url.openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  public static String loadText(InputStream stream) throws IOException {
    if (stream == null) throw new IOException("No such resource");
    try (InputStream in = stream) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
