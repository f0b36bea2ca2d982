/*
 * Tracks the project's current composer.json and the lock file found next to it, and forwards
 * their changes to the installed-packages and update-availability services. Three triggers choose
 * which composer.json is tracked: project startup, the data service entering the SYNCHRONIZE
 * state, and a change of config path. Each trigger runs handleComposerJsonChange and then sends an
 * initialization notice. File system listeners are registered only while a composer.json is
 * tracked. They turn edits, deletions and lock file creation into composerJsonChanged or
 * composerLockChanged calls.
 */
package com.jetbrains.php.composer.actions.update;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.composer.ComposerConfigListener;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerDataService;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerConfigFileChangesTracker implements Disposable {

  private final VirtualFileListener myComposerJsonListener;
  private final VirtualFileListener myComposerLockListener;
  private VirtualFile myComposerJson;
  private VirtualFile myComposerLock;
  /**
   * Fixed at construction, so this list sets the order in which both services are notified.
   */
  private final List<ComposerConfigFileListener> myConfigFilesListeners;

  public ComposerConfigFileChangesTracker(@NotNull Project project) {
    myConfigFilesListeners = ContainerUtil.newArrayList(ComposerInstalledPackagesService.getInstance(project),
                                                        ComposerUpdateAvailabilityService.getInstance(project));
    myComposerJsonListener = new VirtualFileListener() {
      @Override
      public void fileDeleted(@NotNull VirtualFileEvent event) {
        // Passing null stops tracking: handleComposerJsonChange unregisters both file listeners
        // and clears the lock reference, and composerJsonChanged is still sent afterwards.
        handleChange(event, null);
      }

      @Override
      public void contentsChanged(@NotNull VirtualFileEvent event) {
        // Passing the same file keeps both listeners registered, since neither branch of
        // handleComposerJsonChange applies, but it still looks up the lock file again.
        handleChange(event, event.getFile());
      }

      private void handleChange(@NotNull VirtualFileEvent event, @Nullable VirtualFile newConfig) {
        VirtualFile file = event.getFile();
        // Objects.equals tolerates a null myComposerJson, so events arriving after tracking stops
        // are ignored.
        if (Objects.equals(myComposerJson, file)) {
          handleComposerJsonChange(newConfig);
          notifyComposerJsonListeners();
        }
      }
    };
    myComposerLockListener = new VirtualFileListener() {
      @Override
      public void fileDeleted(@NotNull VirtualFileEvent event) {
        if (Objects.equals(myComposerLock, event.getFile())) {
          // The lock listener stays registered after the lock file is deleted, so a newly created
          // lock file is picked up in fileCreated.
          notifyComposerLockListeners();
        }
      }

      @Override
      public void fileCreated(@NotNull VirtualFileEvent event) {
        // Without a tracked composer.json there is no location in which to look for a lock file.
        if (myComposerJson == null) {
          return;
        }
        VirtualFile lock = ComposerConfigUtils.findLockFile(myComposerJson);
        // Only the creation of the lock file that belongs to the tracked config counts; every
        // other created file is ignored.
        if (lock != null && Objects.equals(lock, event.getFile())) {
          myComposerLock = lock;
          notifyComposerLockListeners();
        }
      }

      @Override
      public void contentsChanged(@NotNull VirtualFileEvent event) {
        if (Objects.equals(myComposerLock, event.getFile())) {
          notifyComposerLockListeners();
        }
      }
    };

    ComposerDataService dataService = ComposerDataService.getInstance(project);
    dataService.addSynchronizationInitListener((newSyncState) -> {
      if (newSyncState == ComposerDataService.SynchronizationState.SYNCHRONIZE) {
        // myComposerJson is passed back unchanged, so listener registration stays as it is and
        // only the lock reference is refreshed before the services reinitialize.
        handleComposerJsonChange(this.myComposerJson);
        notifyInitializationListeners();
      }
    });
    dataService.addConfigListener(new ComposerConfigListener() {
      @Override
      public void configPathOrLibraryStatusChanged(boolean oldStatus, boolean newStatus) {
        VirtualFile newConfig = dataService.getCurrentConfigFile();
        // A status change that leaves the config file the same would otherwise reinitialize both
        // services for nothing.
        if (Objects.equals(newConfig, myComposerJson)) {
          return;
        }
        handleComposerJsonChange(newConfig);
        notifyInitializationListeners();
      }
    });
    // The first config lookup waits until the project is initialized.
    StartupManager.getInstance(project).runWhenProjectIsInitialized(() -> {
      handleComposerJsonChange(dataService.getCurrentConfigFile());
      notifyInitializationListeners();
    });
  }

  /**
   * Listeners are added only on a null to non-null change and removed only on a non-null to null
   * change, so they are never registered twice. For example, going from null to A adds both, A to
   * B changes nothing, and B to null removes both.
   */
  private void handleComposerJsonChange(@Nullable VirtualFile newConfig) {
    if (this.myComposerJson == null && newConfig != null) {
      LocalFileSystem.getInstance().addVirtualFileListener(myComposerJsonListener);
      LocalFileSystem.getInstance().addVirtualFileListener(myComposerLockListener);
    }
    else if (this.myComposerJson != null && newConfig == null) {
      LocalFileSystem.getInstance().removeVirtualFileListener(myComposerJsonListener);
      LocalFileSystem.getInstance().removeVirtualFileListener(myComposerLockListener);
    }

    this.myComposerJson = newConfig;
    // The lock reference is always recomputed from the new config, including when that config is
    // the same file as before.
    this.myComposerLock = ComposerConfigUtils.findLockFile(this.myComposerJson);
  }

  private void notifyInitializationListeners() {
    for (ComposerConfigFileListener listener : myConfigFilesListeners) {
      listener.composerConfigInitialized();
    }
  }

  private void notifyComposerJsonListeners() {
    for (ComposerConfigFileListener listener : myConfigFilesListeners) {
      listener.composerJsonChanged();
    }
  }

  private void notifyComposerLockListeners() {
    for (ComposerConfigFileListener listener : myConfigFilesListeners) {
      listener.composerLockChanged();
    }
  }

  @Override
  public void dispose() {
    // Both listeners are removed whether or not a config is currently tracked.
    LocalFileSystem.getInstance().removeVirtualFileListener(myComposerLockListener);
    LocalFileSystem.getInstance().removeVirtualFileListener(myComposerJsonListener);
  }

  public static ComposerConfigFileChangesTracker getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, ComposerConfigFileChangesTracker.class);
  }
}
