// Stand-in for the database plug-in's DbImplUtil: the server kind behind a dialect.
package com.intellij.database.util;

import com.intellij.database.dialects.DatabaseDialectEx;
import org.jetbrains.dekaf.Rdbms;

import java.util.Locale;

public final class DbImplUtil {
  private DbImplUtil() {
  }

  public static Rdbms getRdbms(DatabaseDialectEx dialect) {
    return Rdbms.of(dialect.getDisplayName().replace(" ", "").toUpperCase(Locale.ENGLISH));
  }
}
