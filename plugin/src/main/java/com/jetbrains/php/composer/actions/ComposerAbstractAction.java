/*
 * Base for Composer actions that work on a composer.json file. Both update and actionPerformed
 * look for a project that is neither disposed nor the default one, plus a config file. From the
 * main menu or action search that file is the configured Composer path; elsewhere it is the
 * selected file, if it is named composer.json. act stops unless askForValidConfigurationIfNeeded
 * succeeds, then saves unsaved editor text to the file before calling the subclass's
 * doPerformAction. refreshConfigAndLockFiles reloads composer.json and its lock file from disk,
 * then runs a callback on a pooled thread.
 */
package com.jetbrains.php.composer.actions;

import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.composer.ComposerDataService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ComposerAbstractAction extends AnAction implements DumbAware {

  public ComposerAbstractAction() {
    this(null, null);
  }

  public ComposerAbstractAction(@Nullable String text, @Nullable String description) {
    super(text, description, null);
  }

  @Override
  public void update(AnActionEvent e) {
    final DataContext dataContext = e.getDataContext();
    final Project project = getValidProject(dataContext);
    boolean enabled = (project != null);
    if (enabled) {
      // The config file is only looked up when a usable project exists, so getConfigFile gets a
      // non-null project here.
      enabled = getConfigFile(project, dataContext, e.getPlace()) != null;
    }
    e.getPresentation().setEnabled(enabled);
    // In popup menus a disabled action is hidden; in other places it stays visible but greyed out.
    if (ActionPlaces.isPopupPlace(e.getPlace())) {
      e.getPresentation().setVisible(enabled);
    }
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    final DataContext dataContext = e.getDataContext();
    final Project project = getValidProject(dataContext);
    final VirtualFile configFile = getConfigFile(project, dataContext, e.getPlace());
    // The project and file are resolved again here because this call is separate from update.
    if (project != null && configFile != null) {
      act(project, configFile, e.getPlace());
    }
  }

  public final void act(@NotNull Project project, @NotNull VirtualFile configFile, @NotNull String placeForStatistics) {
   ComposerDataService service = ComposerDataService.getInstance(project);
    // A false result ends the action before anything is saved or run.
    if (!service.askForValidConfigurationIfNeeded()) return;
    FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
    // Saving first means the command started by doPerformAction reads the editor's current content
    // from disk; a null document means there is nothing to save.
    Document document = fileDocumentManager.getDocument(configFile);
    if (document != null) {
      fileDocumentManager.saveDocument(document);
    }

    doPerformAction(project, configFile, placeForStatistics);
  }

  protected abstract void doPerformAction(@NotNull Project project, @NotNull VirtualFile configFile, @NotNull String placeForStatistics);

  @Nullable
  private static VirtualFile getConfigFile(Project project, DataContext dataContext, @Nullable String place) {
    // These places supply no selected file, so the configured config path is used, and it must
    // exist in the local file system.
    if (ActionPlaces.isMainMenuOrActionSearch(place)) {
      final String configPath = ComposerDataService.getInstance(project).getConfigPath();
      if (configPath != null) {
        final VirtualFile composerJson = LocalFileSystem.getInstance().findFileByPath(configPath);
        if (composerJson != null) {
          return composerJson;
        }
      }
    }
    else {
      VirtualFile configFile = CommonDataKeys.VIRTUAL_FILE.getData(dataContext);
      // Elsewhere only a selected file named exactly composer.json qualifies; any other selection,
      // or none, gives null.
      if (configFile != null && "composer.json".equals(configFile.getName())) {
        return configFile;
      }
    }
    return null;
  }

  @Nullable
  static Project getValidProject(DataContext dataContext) {
    final Project project = CommonDataKeys.PROJECT.getData(dataContext);
    return project != null && !project.isDisposed() && !project.isDefault() ? project : null;
  }

  /**
   * Refreshes composer.json and its composer.lock from disk, then runs the callback on a pooled
   * thread (package settings are updated off the UI thread).
   */
  public static void refreshConfigAndLockFiles(@NotNull VirtualFile config, @NotNull Runnable afterRefresh) {
    java.util.List<VirtualFile> files = new java.util.ArrayList<>();
    files.add(config);
    VirtualFile lock = com.jetbrains.php.composer.ComposerConfigUtils.findLockFile(config);
    // The lock file is refreshed only when findLockFile finds one.
    if (lock != null) files.add(lock);
    // Refreshes asynchronously and non-recursively; once the refresh completes, the callback is
    // handed to a pooled thread instead of running in the refresh's completion context.
    LocalFileSystem.getInstance().refreshFiles(files, true, false,
                                               () -> com.intellij.openapi.application.ApplicationManager.getApplication().executeOnPooledThread(afterRefresh));
  }
}
