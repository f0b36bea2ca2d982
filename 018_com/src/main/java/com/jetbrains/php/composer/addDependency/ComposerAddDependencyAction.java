/*
 * Menu action that opens AddDependencyDialog for the project's composer.json. update enables it
 * only for an open, non-default project where a config file can be found, and hides it in popup
 * menus when disabled. actionPerformed saves the file first, shows the dialog, then reloads the
 * file and refreshes the vendor directory.
 */
package com.jetbrains.php.composer.addDependency;

import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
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
      enabled = getConfigFile(project, context) != null;
    }
    e.getPresentation().setEnabled(enabled);
    // Outside popups a disabled action stays visible but greyed out; in context menus it is
    // removed instead.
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
    final ComposerDataService service = ComposerDataService.getInstance(project);
    // Stops here if the Composer configuration is not valid and askForValidConfigurationIfNeeded
    // does not return true.
    if (!service.askForValidConfigurationIfNeeded()) return; // check that the Composer configuration is valid
    FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
    Document document = fileDocumentManager.getDocument(configFile);
    // Unsaved editor changes are written to disk first, so the dialog starts from the same
    // composer.json the user sees.
    if (document != null) {
      fileDocumentManager.saveDocument(document);
    }
    new AddDependencyDialog(project, configFile.getParent()).show();
    // After show() returns, composer.json is re-read from disk and the vendor directory refreshed,
    // so the editor and libraries match whatever is on disk after the dialog closes.
    fileDocumentManager.reloadFiles(configFile); // reload composer.json
    ComposerLibraryManager.getInstance(project).refreshVendorDir();
  }

  @Nullable
  private static VirtualFile getConfigFile(final Project project, final DataContext context) {
    final ComposerDataService service = ComposerDataService.getInstance(project);
    final String configPath = service.getConfigPath();
    if (configPath != null) {
      final LocalFileSystem localFileSystem = LocalFileSystem.getInstance();
      final VirtualFile configFile = localFileSystem.findFileByPath(configPath);
      if (configFile != null) {
        return configFile;
      }
    }
    final VirtualFile file = PlatformDataKeys.VIRTUAL_FILE.getData(context);
    if (file == null) return null;
    if ("composer.json".equals(file.getName())) return file;
    if (file.isDirectory()) {
      return file.findChild("composer.json");
    }
    return null;
  }

  @Nullable
  private static Project getValidProject(final DataContext context) {
    final Project project = PlatformDataKeys.PROJECT.getData(context);
    if (project == null || project.isDisposed() || project.isDefault()) return null;
    return project;
  }
}
