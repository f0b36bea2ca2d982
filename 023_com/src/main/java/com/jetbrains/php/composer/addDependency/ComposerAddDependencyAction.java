/*
 * Opens the add-dependency dialog for a Composer config file after refreshing the config and lock
 * files from disk. Once the dialog's show() call returns, it refreshes them again and then the
 * vendor directory. Every refresh is asynchronous, so each next step is chained as a callback.
 */
package com.jetbrains.php.composer.addDependency;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.actions.ComposerAbstractAction;
import com.jetbrains.php.composer.statistics.ComposerActionStatistics;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerAddDependencyAction extends ComposerAbstractAction {

  @NonNls public static final String ID = "ComposerAddDependencyAction";

  @Override
  protected void doPerformAction(@NotNull final Project project, @NotNull final VirtualFile configFile, @NotNull String placeForStatistics) {
    ComposerActionStatistics.reportAction("addDependencyDialog", placeForStatistics);
    refreshConfigAndLockFiles(configFile, () -> {
      // The dialog is created on the event dispatch thread, using the installed packages read from
      // the freshly refreshed config.
      ApplicationManager.getApplication().invokeLater(() -> {
        new AddDependencyDialog(project, configFile, ComposerConfigUtils.getInstalledPackagesFromConfig(
          configFile)).show();
        refreshConfigAndLockFiles(configFile, () -> ComposerUtils.refreshVendorDir(configFile));
      });
    });
  }

  private static void refreshConfigAndLockFiles(@NotNull final VirtualFile configFile, @Nullable final Runnable runnable) {
    final VirtualFile dir = configFile.getParent();
    // The directory is refreshed first, non-recursively, so that findChild sees a composer.lock
    // that was created or removed on disk. The runnable runs only after the file refresh.
    dir.refresh(true, false, () -> {
      final List<VirtualFile> filesToRefresh = new ArrayList<>();
      VirtualFile lockFile = dir.findChild("composer.lock");
      if (lockFile != null) filesToRefresh.add(lockFile);
      filesToRefresh.add(configFile);
      LocalFileSystem.getInstance().refreshFiles(filesToRefresh, true, false, runnable);
    });
  }
}
