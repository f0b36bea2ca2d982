// Stand-in for the SQL plug-in's SqlDialectImplUtil: reads a dialect's help pages from the class path.
package com.intellij.sql.dialects;

import com.intellij.lang.Language;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class SqlDialectImplUtil {
  private SqlDialectImplUtil() {
  }

  public static String getDialectHelpResource(Class<? extends Language> dialect, String path) throws IOException {
    String resource = "help/" + dialect.getSimpleName() + "/" + path;
    try (InputStream in = dialect.getClassLoader().getResourceAsStream(resource)) {
      if (in == null) throw new IOException("No documentation found: " + path);
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  public static final com.intellij.openapi.diagnostic.Logger LOG = com.intellij.openapi.diagnostic.Logger.getInstance(SqlDialectImplUtil.class);
}
