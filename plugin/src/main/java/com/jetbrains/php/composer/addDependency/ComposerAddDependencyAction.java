/*
 * Provides an IDE action that opens the add-dependency dialog for the project's composer.json.
 * update enables the action only for a usable project where a config file can be found, and in
 * popup menus it also hides the action otherwise. actionPerformed confirms the Composer
 * configuration, saves unsaved editor changes to the file, and shows the dialog. It then reloads
 * the file from disk and refreshes the vendor libraries so the IDE picks up whatever changed.
 */
package com.jetbrains.php.composer.addDependency;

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
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.lib.ComposerLibraryManager;

import org.jetbrains.annotations.Nullable;

public class ComposerAddDependencyAction extends AnAction implements DumbAware {

  @Override
  public void update(AnActionEvent e) {
    final DataContext context = e.getDataContext();

    final Project project = getValidProject(context);
    boolean enabled = project != null;

    if (enabled) {
      final VirtualFile configFile = getConfigFile(project, context);
      enabled = configFile != null;
    }

    e.getPresentation().setEnabled(enabled);
    // Outside popups a disabled action stays visible, greyed out.
    if (ActionPlaces.isPopupPlace(e.getPlace())) {
      e.getPresentation().setVisible(enabled);
    }
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    final DataContext context = e.getDataContext();

    final Project project = getValidProject(context);
    final VirtualFile configFile = getConfigFile(project, context);
    if (project == null || configFile == null) {
      return;
    }

    final ComposerDataService dataService = ComposerDataService.getInstance(project);
    // Stops when the configuration is still not valid after asking.
    if (!dataService.askForValidConfigurationIfNeeded()) {
      return;
    }


    final FileDocumentManager documentManager = FileDocumentManager.getInstance();
    final Document document = documentManager.getDocument(configFile);
    if (document != null) {
      // Unsaved edits are written first so the dialog works from the current file contents.
      documentManager.saveDocument(document);
    }

    final AddDependencyDialog dialog = new AddDependencyDialog(project, configFile,
                                                               ComposerConfigUtils.getInstalledPackages(project));
    dialog.show();

    // Runs after show returns, reloading the config file from disk into any open editor.
    documentManager.reloadFiles(configFile);
    ComposerLibraryManager.getInstance(project).refreshVendorDir(false, null);
  }

  @Nullable
  private static VirtualFile getConfigFile(Project project, DataContext context) {
    // The path configured in ComposerDataService takes priority. The selected file is consulted
    // only when that path is unset or no file exists there.
    final String configPath = ComposerDataService.getInstance(project).getConfigPath();
    if (configPath != null) {
      final VirtualFile result = LocalFileSystem.getInstance().findFileByPath(configPath);
      if (result != null) {
        return result;
      }
    }
    final VirtualFile file = CommonDataKeys.VIRTUAL_FILE.getData(context);
    if (file == null) {
      return null;
    }
    // A selected composer.json is used directly, and a selected directory yields its composer.json
    // child, or null when it has none.
    if ("composer.json".equals(file.getName())) {
      return file;
    }
    else if (file.isDirectory()) {
      return file.findChild("composer.json");
    }
    return null;
  }

  @Nullable
  private static Project getValidProject(final DataContext context) {
    Project project = CommonDataKeys.PROJECT.getData(context);
    // Disposed projects and the default project are rejected.
    if (project != null && !project.isDisposed() && !project.isDefault()) {
      return project;
    }

    return null;
  }
}
