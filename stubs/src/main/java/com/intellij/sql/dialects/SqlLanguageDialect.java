// Stand-in for the SQL plug-in's SqlLanguageDialect: an SQL dialect as a language, a dialect of plain SQL.
package com.intellij.sql.dialects;

import com.intellij.lang.Language;

public abstract class SqlLanguageDialect extends Language {
  protected SqlLanguageDialect(String id) {
    super(com.intellij.sql.psi.SqlLanguage.INSTANCE, id);
  }

  /** The text as a quoted SQL string literal. */
  public String asStringLiteral(String text) {
    return "'" + text.replace("'", "''") + "'";
  }
}
