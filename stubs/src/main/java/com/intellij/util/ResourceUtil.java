// Stand-in for the IDE platform's ResourceUtil: reads the text of a resource (UTF-8).
package com.intellij.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class ResourceUtil {
  private ResourceUtil() {
  }

  public static String loadText(URL url) throws IOException {
    try (InputStream stream = url.openStream()) {
      return loadText(stream);
    }
  }

  public static String loadText(InputStream stream) throws IOException {
    return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
  }
}
