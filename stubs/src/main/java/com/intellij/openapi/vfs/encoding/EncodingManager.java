// Stand-in for the IDE platform's EncodingManager: the charsets files are read and written in.
package com.intellij.openapi.vfs.encoding;

import java.nio.charset.Charset;

public class EncodingManager {
  private static final EncodingManager INSTANCE = new EncodingManager();

  public static EncodingManager getInstance() {
    return INSTANCE;
  }

  public Charset getDefaultCharset() {
    return Charset.defaultCharset();
  }
}
