// Stand-in for the SQL plug-in's SqlLanguage: plain SQL, the base of all SQL dialects.
package com.intellij.sql.psi;

import com.intellij.lang.Language;

public final class SqlLanguage extends Language {
  public static final SqlLanguage INSTANCE = new SqlLanguage();

  private SqlLanguage() {
    super("SQL");
  }
}
