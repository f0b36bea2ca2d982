/*
 * Shows a popup of SQL dialects for the selected files and stores the chosen dialect. FILE_FILTER
 * decides which files the action applies to, and fileLanguage reads each file's current dialect.
 * actionPerformedImpl builds the popup through buildDialectsPopup, whose chosen callback runs
 * setDialectImpl. A choice is stored in the first place that applies: the scratch mapping, a data
 * source's default dialect, the project dialect mappings, or the language of a LightVirtualFile.
 * The files are then reparsed.
 */
package com.intellij.sql.dialects;

import com.intellij.database.console.JdbcConsole;
import com.intellij.database.dataSource.DataSourceStorage;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.vfs.DatabaseElementVirtualFileImpl;
import com.intellij.ide.scratch.LRUPopupBuilder;
import com.intellij.ide.scratch.ScratchFileActions;
import com.intellij.ide.scratch.ScratchFileService;
import com.intellij.ide.scratch.ScratchRootType;
import com.intellij.ide.scratch.ScratchUtil;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiManager;
import com.intellij.sql.SqlFileType;
import com.intellij.sql.psi.SqlFile;
import com.intellij.sql.psi.SqlLanguageSubstitutor;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.FileContentUtilCore;
import com.intellij.util.Function;
import com.intellij.util.containers.JBIterable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChangeDialectAction extends ScratchFileActions.LanguageAction {
  @Override
  protected @NotNull String getLanguageTerm() {
    return "Dialect";
  }

  @Override
  protected @NotNull Condition<VirtualFile> fileFilter(Project project) {
    return FILE_FILTER(project);
  }

  /**
   * The checks run in order. SQL-typed files and console files are accepted before the scratch
   * check, so an SQL-typed scratch file still passes. Other scratch files are rejected, and any
   * remaining file passes only if its PSI is an SqlFile and it is on the local file system.
   */
  public static @NotNull Condition<VirtualFile> FILE_FILTER(Project project) {
    return new Condition<VirtualFile>() {
      // Fetched once when the filter is created and reused for every file it tests.
      PsiManager psiManager = PsiManager.getInstance(project);
      @Override
      public boolean value(VirtualFile file) {
        if (file.getFileType() == SqlFileType.INSTANCE) return true;
        if (JdbcConsole.getConsole(project, file) != null) return true;
        if (ScratchRootType.getInstance().containsFile(file)) return false;
        return psiManager.findFile(file) instanceof SqlFile && file.isInLocalFileSystem();
      }
    };
  }

  @Override
  protected @NotNull Function<VirtualFile, Language> fileLanguage(Project project) {
    return file -> SqlLanguageSubstitutor.getSqlLanguageDialect(file, project);
  }

  @Override
  protected void actionPerformedImpl(AnActionEvent e, Project project, JBIterable<VirtualFile> files) {
    ListPopup popup = buildDialectsPopup(project, files);
    popup.showInBestPositionFor(e.getDataContext());
  }

  public static @NotNull ListPopup buildDialectsPopup(@NotNull Project project, final @NotNull JBIterable<VirtualFile> files) {
    LRUPopupBuilder<Language> builder = LRUPopupBuilder.languagePopupBuilder(project, "SQL Dialects")
      .withComparator(LanguageUtil.LANGUAGE_COMPARATOR)
      .forValues(SqlDialectMappings.getAvailableDialects());
    // The chosen value may be Language.ANY when the extra settings entry is picked, and
    // setDialectImpl handles that case.
    builder.onChosen(chosen -> setDialectImpl(project, files, chosen));
    // the settings entry is offered only when no scratch file is selected
    if (files.find(ScratchUtil::isScratch) == null) {
      builder.withExtra(Language.ANY, "SQL Dialects...", null);
    }
    return builder.buildPopup();
  }

  public static void setDialectImpl(@NotNull Project project, @NotNull JBIterable<VirtualFile> files, @Nullable Language language) {
    // A null or ANY value means the settings entry was chosen, so the dialects configurable opens
    // for the first file only. The assertion holds because buildDialectsPopup adds that entry only
    // when no scratch file is selected.
    if (language == null || language == Language.ANY) {
      SqlDialectImplUtil.LOG.assertTrue(files.find(ScratchUtil::isScratch) == null);
      SqlDialectsConfigurable.openDialectsConfigurable(project, files.first());
      return;
    }
    for (VirtualFile file : files) {
      setDialectImpl0(project, file, language, false);
    }
    // Reparsing runs once, after every mapping is stored, so all files pick up the new dialect
    // together.
    FileContentUtilCore.reparseFiles(files.toList());
  }

  /**
   * Variant for a single file. When fromInjection is true the scratch mapping is skipped, so a
   * scratch file falls through to the data-source or local mapping.
   */
  public static void setDialectImpl(@NotNull Project project, @NotNull VirtualFile file, @NotNull Language language, boolean fromInjection) {
    SqlDialectImplUtil.LOG.assertTrue(language != Language.ANY);
    setDialectImpl0(project, file, language, fromInjection);
    FileContentUtilCore.reparseFiles(file);
  }

  private static void setDialectImpl0(@NotNull Project project, @NotNull VirtualFile file, @NotNull Language language, boolean fromInjection) {
    ScratchRootType scratchRootType = ScratchRootType.getInstance();
    if (!fromInjection && scratchRootType.containsFile(file)) {
      ScratchFileService.getInstance().getScratchesMapping().setMapping(file, language);
      return;
    }

    LocalDataSource dataSource;
    // Database element files resolve their data source from the element, while other files use
    // their console's target. Either path may yield null.
    if (file instanceof DatabaseElementVirtualFileImpl) {
      dataSource = DbImplUtil.getMaybeLocalDataSource(((DatabaseElementVirtualFileImpl)file).findDataSource(project));
    }
    else {
      JdbcConsole console = JdbcConsole.getConsole(project, file);
      dataSource = console == null ? null : console.getTarget();
    }

    // A data source takes precedence. Its default dialect is stored by language ID and persisted,
    // and no per-file mapping is written.
    if (dataSource != null) {
      dataSource.setDefaultDialect(language.getID());
      DataSourceStorage.getProjectStorage(project).updateDataSource(dataSource);
      return;
    }

    // The cast fails with ClassCastException unless the language is an SqlLanguageDialect. A file
    // that is neither local nor a LightVirtualFile is left unchanged.
    if (file.isInLocalFileSystem()) {
      SqlDialectMappings.getInstance(project).setMapping(file, (SqlLanguageDialect)language);
    } else if (file instanceof LightVirtualFile) {
      ((LightVirtualFile)file).setLanguage(language);
    }
  }
}
