/*
 * Project-level Composer library service bound to the main composer config file. `reloadMainFiles`
 * re-resolves the config path and starts or stops a file listener as the config appears or
 * disappears. A config listener reloads libraries whenever the config path or the library status
 * changes. A registry flag picks the asynchronous or synchronous file listener. A single-task
 * executor is exposed for include-path work.
 */
package com.jetbrains.php.composer.lib;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.jetbrains.php.composer.ComposerConfigListener;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.configData.ComposerConfigManager;

import java.util.Collections;
import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class MainComposerLibraryService extends ComposerLibraryService {
  @Nullable private final IComposerFileListener myComposerFileListener;
  /**
   * Bounded to one concurrent task, so submitted path updates run one at a time in order; it is
   * tied to this service's lifetime.
   */
  private final ExecutorService myPathExecutor =
    AppExecutorUtil.createBoundedApplicationPoolExecutor("Composer Path", AppExecutorUtil.getAppExecutorService(), 1, this);

  private MainComposerLibraryService(@NotNull Project project) {
    super(project, null);
    if (Registry.is("php.use.async.composer.file.listener")) {
      myComposerFileListener = new AsyncComposerFileListener(myProject, this);
    } else {
      myComposerFileListener = new ComposerFileListener(myProject, this);
    }

    final ComposerConfigListener composerConfigListener = new ComposerConfigListener() {
      @Override
      public void configPathOrLibraryStatusChanged(boolean oldStatus, boolean newStatus) {
        // Passes false and an empty set along with the old and new status.
        reloadLibraries(false, Collections.emptySet(), oldStatus, newStatus);
      }
    };
    final ComposerDataService cds = ComposerDataService.getInstance(myProject);
    cds.addConfigListener(composerConfigListener);
  }

  @Override
  protected void reloadMainFiles() {
    final VirtualFile oldConfig = myConfig;
    // Cleared first, so an empty config path leaves it null.
    myConfig = null;
    final String configPath = ComposerConfigManager.getInstance(myProject).getMainConfigPath();
    if (!StringUtil.isEmpty(configPath)) {
      // Refreshes the virtual file system so a just-created file is found; gives null if nothing
      // is on disk.
      myConfig = LocalFileSystem.getInstance().refreshAndFindFileByPath(configPath);
    }
    super.reloadMainFiles();
    // The listener is toggled only when the config switches between absent and present; moving
    // from one config file to another leaves it running.
    if ((oldConfig != null) && (myConfig == null) && myComposerFileListener != null) {
      myComposerFileListener.stop();
    }
    else if ((oldConfig == null) && (myConfig != null) && myComposerFileListener != null) {
      myComposerFileListener.start();
    }
  }

  @Override
  public void dispose() {
    // The listener is stopped before the base class is disposed.
    if (myComposerFileListener != null) {
      myComposerFileListener.stop();
    }
    super.dispose();
  }

  ExecutorService getPathExecutor() {
    return myPathExecutor;
  }
}
