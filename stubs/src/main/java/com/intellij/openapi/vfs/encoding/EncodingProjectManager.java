// Stand-in for the IDE platform's EncodingProjectManager: a project's file encodings (here: UTF-8 throughout).
package com.intellij.openapi.vfs.encoding;

import com.intellij.openapi.project.Project;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class EncodingProjectManager {
  private static final EncodingProjectManager INSTANCE = new EncodingProjectManager();

  public static EncodingProjectManager getInstance(Project project) {
    return INSTANCE;
  }

  public Charset getDefaultCharset() {
    return StandardCharsets.UTF_8;
  }


  public String getDefaultCharsetName() {
    return getDefaultCharset().name();
  }
}
