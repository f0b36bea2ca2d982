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
}
