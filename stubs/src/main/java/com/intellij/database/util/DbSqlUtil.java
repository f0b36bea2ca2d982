// Stand-in for the database plug-in's DbSqlUtil: SQL text as HTML.
package com.intellij.database.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.sql.dialects.SqlLanguageDialect;

public final class DbSqlUtil {
  private DbSqlUtil() {
  }

  /** Escaped only: the stand-in has no highlighter to color the text with. */
  public static String sql2Html(Project project, SqlLanguageDialect dialect, String sql) {
    return StringUtil.escapeXml(sql);
  }

  private static boolean ourDialectsLoaded;

  /** The SQL plug-in loads its dialects here; the stand-in's are those of the servers whose JDBC drivers it has, and SQLite's. */
  public static synchronized void ensureSqlDialectsLoaded() {
    if (ourDialectsLoaded) return;
    ourDialectsLoaded = true;
    for (String id : new String[]{"PostgreSQL", "MySQL", "MariaDB", "SQLite"}) {
      com.intellij.sql.dialects.SqlDialectMappings.registerDialect(new SqlLanguageDialect(id) { });
    }
  }

  /** The dialect a data source is set to; the stand-in knows no dialects, so none. */
  public static SqlLanguageDialect getSqlDialect(com.intellij.database.model.RawConnectionConfig dataSource) {
    return null;
  }

  public static SqlLanguageDialect getSqlDialect(com.intellij.database.psi.DbDataSource dataSource) {
    return null;
  }

  /** The SQL language registered under the server dialect's name, or null. */
  public static SqlLanguageDialect getSqlDialect(com.intellij.database.dialects.DatabaseDialectEx dialect) {
    com.intellij.lang.Language language = com.intellij.lang.Language.findLanguageByID(dialect.getDisplayName());
    return language instanceof SqlLanguageDialect ? (SqlLanguageDialect)language : null;
  }

  public static SqlLanguageDialect getSqlDialect(com.intellij.psi.PsiElement element) {
    return element.getLanguage() instanceof SqlLanguageDialect ? (SqlLanguageDialect)element.getLanguage() : null;
  }

  /** The stand-in keeps no PSI for model objects. */
  public static com.intellij.database.psi.DbElement findElement(com.intellij.database.psi.DbDataSource dataSource,
                                                                com.intellij.database.vfs.ObjectPath path) {
    return null;
  }
}
