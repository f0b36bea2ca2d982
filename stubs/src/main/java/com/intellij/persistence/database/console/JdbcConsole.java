// Stand-in for the database plug-in's JdbcConsole: makes the script model of an SQL file in the file's SQL dialect (MySQL's
// for a MySQL or MariaDB file); for a file with no dialect, in MySQL's where the project's data sources are all MySQL or
// MariaDB ones.
package com.intellij.persistence.database.console;

import com.intellij.persistence.run.ScriptModel;
import com.intellij.psi.PsiFile;

public class JdbcConsole {
  public static ScriptModel createScriptModel(PsiFile file) {
    com.intellij.sql.dialects.SqlLanguageDialect dialect =
      com.intellij.sql.dialects.SqlDialectMappings.getMapping(file.getProject(), file.getVirtualFile());
    if (dialect != null) return new ScriptModel(dialect.getID().matches("MySQL|MariaDB"));
    boolean mysql = false;
    for (com.intellij.javaee.dataSource.DataSource source : com.intellij.javaee.dataSource.DataSourceManager.getInstance(file.getProject()).getDataSources()) {
      if (!(source instanceof com.intellij.javaee.module.view.dataSource.LocalDataSource local)) continue;
      mysql = String.valueOf(local.getUrl()).matches("jdbc:(mysql|mariadb):.*");
      if (!mysql) break;
    }
    return new ScriptModel(mysql);
  }
}
