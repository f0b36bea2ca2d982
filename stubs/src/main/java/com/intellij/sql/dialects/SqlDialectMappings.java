// Stand-in for the SQL plug-in's SqlDialectMappings: which SQL dialect each file of a project is in.
package com.intellij.sql.dialects;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.HashMap;
import java.util.Map;

public class SqlDialectMappings {
  private static final Map<Project, SqlDialectMappings> ourMappings = new HashMap<>();
  private static SqlLanguageDialect ourDefault;
  private final Map<VirtualFile, SqlLanguageDialect> myMappings = new HashMap<>();
  private SqlLanguageDialect myProjectDefault;

  public static synchronized SqlDialectMappings getInstance(Project project) {
    return project == null ? null : ourMappings.computeIfAbsent(project, p -> new SqlDialectMappings());
  }

  public static SqlLanguageDialect getDefaultSqlDialect() {
    return ourDefault;
  }

  public static void setDefaultSqlDialect(SqlLanguageDialect dialect) {
    ourDefault = dialect;
  }

  /** The dialect mapped for the file, else the project's, else the default one. */
  public static SqlLanguageDialect getMapping(Project project, VirtualFile file) {
    SqlDialectMappings mappings = getInstance(project);
    SqlLanguageDialect dialect = mappings == null ? null : mappings.getMapping(file);
    return dialect != null ? dialect : ourDefault;
  }

  public SqlLanguageDialect getMapping(VirtualFile file) {
    SqlLanguageDialect dialect = file == null ? null : myMappings.get(file);
    return dialect != null ? dialect : myProjectDefault != null ? myProjectDefault : ourDefault;
  }

  public SqlLanguageDialect getConfiguredMapping(VirtualFile file) {
    return file == null ? myProjectDefault : myMappings.get(file);
  }

  public void setMapping(VirtualFile file, SqlLanguageDialect dialect) {
    if (file == null) myProjectDefault = dialect;
    else if (dialect == null) myMappings.remove(file);
    else myMappings.put(file, dialect);
  }

  private static final java.util.List<SqlLanguageDialect> ourAvailable = new java.util.concurrent.CopyOnWriteArrayList<>();

  /** The dialects one can pick: those the SQL plug-in loads (DbSqlUtil) and those registered here. */
  public static java.util.List<SqlLanguageDialect> getAvailableDialects() {
    com.intellij.database.util.DbSqlUtil.ensureSqlDialectsLoaded();
    return ourAvailable;
  }

  public static void registerDialect(SqlLanguageDialect dialect) {
    if (!ourAvailable.contains(dialect)) ourAvailable.add(dialect);
  }
}
