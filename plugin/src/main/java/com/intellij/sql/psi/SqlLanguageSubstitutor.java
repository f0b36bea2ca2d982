/*
 * Resolves the SQL dialect used for a virtual file. getLanguage answers the platform's
 * substitution request with the file's configured dialect, or the default dialect when none is
 * configured. getSqlLanguageDialect first runs the platform's substitutor chain and falls back to
 * the dialect mappings. getConfiguredSqlLanguageDialect picks a source by the kind of file (light,
 * database element, source storage or ordinary) and falls back to the injection host's configured
 * mapping.
 */
package com.intellij.sql.psi;

import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.database.dataSource.srcStorage.DbSrcUtils;
import com.intellij.database.util.DbSqlUtil;
import com.intellij.database.vfs.DatabaseElementVirtualFileImpl;
import com.intellij.injected.editor.VirtualFileWindow;
import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.LanguageSubstitutor;
import com.intellij.psi.LanguageSubstitutors;
import com.intellij.sql.dialects.SqlDialectMappings;
import com.intellij.sql.dialects.SqlLanguageDialect;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SqlLanguageSubstitutor extends LanguageSubstitutor {
  static {
    // Runs once when the class is loaded, before any method below can be called.
    DbSqlUtil.ensureSqlDialectsLoaded();
  }

  public Language getLanguage(@NotNull VirtualFile file, @NotNull Project project) {
    // The configured dialect wins when non-null; otherwise the project-independent default is
    // returned, so this never yields null.
    return ObjectUtils.chooseNotNull(getConfiguredSqlLanguageDialect(file, project), SqlDialectMappings.getDefaultSqlDialect());
  }

  public static @NotNull SqlLanguageDialect getSqlLanguageDialect(@Nullable VirtualFile file, @Nullable Project project) {
    final FileType fileType = file == null ? null : file.getFileType();
    // A null file, or a file type that carries no language, is treated as plain SQL before
    // substitution is attempted.
    final Language fileLang = fileType instanceof LanguageFileType ? ((LanguageFileType)fileType).getLanguage() : SqlLanguage.INSTANCE;

    // Substitution needs both a file and a project; if either is missing, the lookup goes straight
    // to the mapping below.
    final Language substitutedLang =
      file == null || project == null ? null : LanguageSubstitutors.INSTANCE.substituteLanguage(fileLang, file, project);
    if (substitutedLang instanceof SqlLanguageDialect) {
      SqlLanguageDialect dialect = (SqlLanguageDialect)substitutedLang;
      return dialect;
    }
    // Reached when substitution gave null or a language that is not an SQL dialect.
    return SqlDialectMappings.getMapping(project, file);
  }

  public static @Nullable SqlLanguageDialect getConfiguredSqlLanguageDialect(@Nullable VirtualFile file, @NotNull Project project) {
    // unwrap light files down to the file they were created from
    for (VirtualFile originalFile; file instanceof LightVirtualFile; file = originalFile) {
      // Stops at the first light file without an original, so file can still be a LightVirtualFile
      // after the loop.
      if ((originalFile = ((LightVirtualFile)file).getOriginalFile()) == null) break;
    }
    Language dialect;
    // Only a light file with no original reaches here; its own language is used, and a non-SQL
    // language drops to the host fallback.
    if (file instanceof LightVirtualFile) {
      dialect = ((LightVirtualFile)file).getLanguage();
    }
    else if (file instanceof DatabaseElementVirtualFileImpl) {
      dialect = DbSqlUtil.getSqlDialect(((DatabaseElementVirtualFileImpl)file).findDataSource(project));
    }
    else if (DbSrcUtils.isDbSrcFile(file)) {
      final LocalDataSource ds = DbSrcUtils.findDataSource(file);
      // Source-storage files return directly, without the host fallback, and give null when no
      // data source is found.
      return ds == null ? null : DbSqlUtil.getSqlDialect(ds);
    }
    else {
      final SqlDialectMappings mappings = SqlDialectMappings.getInstance(project);
      dialect = mappings == null ? null : mappings.getConfiguredMapping(file);
    }
    if (dialect instanceof SqlLanguageDialect) return (SqlLanguageDialect)dialect;
    // fall back to the mapping of the host file for injected fragments
    final VirtualFile hostFile = file instanceof VirtualFileWindow ? ((VirtualFileWindow)file).getDelegate() : null;
    final SqlDialectMappings mappings = SqlDialectMappings.getInstance(project);
    // For a file that is not a VirtualFileWindow, hostFile is null and that null is passed to
    // getConfiguredMapping.
    return mappings == null ? null : mappings.getConfiguredMapping(hostFile);
  }
}
