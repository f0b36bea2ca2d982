/*
 * Project-level library service that takes its Composer config from the main config path in the
 * project settings. It keeps a file listener running only while that path resolves to a file. A
 * config listener registered in the constructor reloads the libraries whenever the config path or
 * library status changes, passing the old and new enabled flags. On dispose it stops the file
 * listener and unregisters the config listener before the base cleanup.
 */
package com.jetbrains.php.composer.lib;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.composer.ComposerConfigListener;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.configData.ComposerConfigManager;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class MainComposerLibraryService extends ComposerLibraryService {

  private final @Nullable ComposerFileListener myComposerFileListener = new ComposerFileListener(myProject, this);
  private final @Nullable ComposerConfigListener myComposerConfigListener;

  private MainComposerLibraryService(@NotNull Project project) {
    super(project, null);

    myComposerConfigListener = new ComposerConfigListener() {
      @Override
      public void configPathOrLibraryStatusChanged(final boolean oldEnabled, final boolean newEnabled) {
        // Passes no previously known package files; only the enabled flags carry the change.
        MainComposerLibraryService.this.reloadLibraries(false, Collections.emptySet(), oldEnabled, newEnabled);
      }
    };

    ComposerDataService.getInstance(myProject).addConfigListener(myComposerConfigListener);
  }

  @Override
  protected void reloadMainFiles() {
    VirtualFile oldConfig = myConfig;
    // Cleared first, so a blank or unresolvable path leaves the service with no config.
    myConfig = null;

    String mainConfigPath = ComposerConfigManager.getInstance(myProject).getMainConfigPath();
    if (!StringUtil.isEmpty(mainConfigPath)) {
      myConfig = LocalFileSystem.getInstance().refreshAndFindFileByPath(mainConfigPath);
    }
    // The base reload runs after myConfig is updated, so it works with the new file.
    super.reloadMainFiles();

    // Listener state follows only the transitions: gaining a config starts it, losing one stops
    // it, and switching between two existing configs leaves it running.
    if (oldConfig != null && myConfig == null) {
      if (myComposerFileListener != null) myComposerFileListener.stop();
    }
    else if (oldConfig == null && myConfig != null) {
      if (myComposerFileListener != null) myComposerFileListener.start();
    }
  }

  @Override
  public void dispose() {
    if (myComposerFileListener != null) myComposerFileListener.stop();
    if (myComposerConfigListener != null) ComposerDataService.getInstance(myProject).removeConfigListener(myComposerConfigListener);

    super.dispose();
  }
}
