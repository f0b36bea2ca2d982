/*
 * Acts as a project service that watches composer.json and composer.lock files on the local file
 * system and forwards each change to the config listeners tied to the affected config. It keeps a
 * two-way map from each config file to its lock file. The map is filled once the project is opened
 * and is updated when a lock file is created or deleted. The two file-system listeners stay
 * attached only while the config manager reports config paths, and an atomic flag makes each
 * attach or detach happen once. Sync-state and config-path events from the data service trigger a
 * re-check of that state, and every listener lookup runs inside a read action.
 */
package com.jetbrains.php.composer.actions.update;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.DumbAwareRunnable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.util.containers.BidirectionalMap;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.composer.ComposerConfigListener;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.configData.ComposerConfigManager;
import com.jetbrains.php.composer.json.ComposerInstallNotifier;
import com.jetbrains.php.composer.lib.ComposerLibraryStartupActivityKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ComposerConfigFileChangesTracker implements Disposable {

  private final VirtualFileListener myComposerJsonListener;
  private final VirtualFileListener myComposerLockListener;
  /**
   * True while both file-system listeners are registered. The compareAndSet calls in
   * updateFileListeners stop them from being added twice or removed when they are absent.
   */
  private final AtomicBoolean myIsActive = new AtomicBoolean(false);
  /**
   * Maps each config file to its lock file. getKeysByValue lets a lock event find every config
   * that points at that lock.
   */
  private final BidirectionalMap<VirtualFile, VirtualFile> myComposerLocks = new BidirectionalMap<>();

  public ComposerConfigFileChangesTracker(@NotNull Project project) {
    // Handles events for config files and also notices newly created composer.lock files that are
    // not yet tracked.
    myComposerJsonListener = new VirtualFileListener() {
      @Override
      public void fileDeleted(@NotNull VirtualFileEvent event) {
        // A deletion passes null, which makes handleChange re-check the listener registration,
        // since the deleted file may have been the last config.
        handleChange(event, null);
      }

      @Override
      public void contentsChanged(@NotNull VirtualFileEvent event) {
        handleChange(event, event.getFile());
      }

      @Override
      public void fileCreated(@NotNull VirtualFileEvent event) {
        // Only lock files missing from the map are handled here, so a lock that is already tracked
        // does not get a second entry or a duplicate notification from this listener.
        if (event.getFileName().equals("composer.lock") && !myComposerLocks.containsValue(event.getFile())) {
          VirtualFile config = ComposerConfigManager.getInstance(project).getConfig(event.getFile());
          // When no config owns the new lock, nothing is stored, but listeners are still notified
          // with a null context.
          if (config != null) {
            myComposerLocks.put(config, event.getFile());
          }
          getConfigListeners(project, config).forEach(l -> l.composerLockChanged(false));
        }
      }

      private void handleChange(@NotNull VirtualFileEvent event, @Nullable VirtualFile newConfig) {
        // Events for files that the config manager does not treat as configs are ignored entirely.
        if (ComposerConfigManager.getInstance(project).isConfigFile(event.getFile())) {
          if (newConfig == null) {
            updateFileListeners(project);
          }
          getConfigListeners(project, event.getFile()).forEach(ComposerConfigFileListener::composerJsonChanged);
        }
      }
    };

    myComposerLockListener = new VirtualFileListener() {
      @Override
      public void fileDeleted(@NotNull VirtualFileEvent event) {
        // getKeysByValue returns null when no config maps to this file, so events for unrelated
        // files exit early.
        List<VirtualFile> configs = myComposerLocks.getKeysByValue(event.getFile());
        if (configs == null) {
          return;
        }

        // Each owning config is notified and then removed from the map. A later re-creation of the
        // lock is therefore untracked again and is picked up by the composer.json listener's
        // fileCreated.
        for (VirtualFile config : configs) {
          getConfigListeners(project, config).forEach(l -> l.composerLockChanged(false));
          myComposerLocks.remove(config);
        }
      }

      @Override
      public void contentsChanged(@NotNull VirtualFileEvent event) {
        List<VirtualFile> configs = myComposerLocks.getKeysByValue(event.getFile());
        if (configs == null) {
          return;
        }

        // A content change keeps the mapping as it is and only notifies the owners.
        for (VirtualFile config : configs) {
          getConfigListeners(project, config).forEach(l -> l.composerLockChanged(false));
        }
      }

      @Override
      public void fileCreated(@NotNull VirtualFileEvent event) {
        List<VirtualFile> configs = myComposerLocks.getKeysByValue(event.getFile());
        if (configs == null) {
          return;
        }

        for (VirtualFile config : configs) {
          getConfigListeners(project, config).forEach(l -> l.composerLockChanged(false));
        }
      }
    };

    ComposerDataService dataService = ComposerDataService.getInstance(project);

    dataService.addSynchronizationInitListener(newSyncState -> {
      // Only the SYNCHRONIZE state does any work: it registers the listeners if configs exist,
      // then tells every known config listener that its config is initialized.
      if (newSyncState == ComposerDataService.SynchronizationState.SYNCHRONIZE) {
        updateFileListeners(project);
        for (ComposerConfigFileListener listener : getAllConfigListeners(project)) {
          listener.composerConfigInitialized();
        }
      }
    });

    dataService.addConfigListener(new ComposerConfigListener() {
      @Override
      public void configPathChanged(@Nullable String oldPath, @Nullable String newPath, boolean isWellConfigured) {
        // If the new path cannot be resolved to a file, notification is skipped, but the listener
        // registration is still re-checked.
        VirtualFile newConfig = newPath != null ? LocalFileSystem.getInstance().findFileByPath(newPath) : null;
        if (newConfig != null) {
          for (ComposerConfigFileListener listener : getConfigListeners(project, newConfig)) {
            listener.composerConfigInitialized();
          }
        }
        updateFileListeners(project);
      }
    });

    // Runs after the project is opened and is dumb-aware, so it may run during indexing. For that
    // reason the listeners receive true for mayBeInDumbMode.
    StartupManager.getInstance(project).runAfterOpened((DumbAwareRunnable)() -> {
      initComposerLocks(project);
      for (VirtualFile config : ComposerConfigManager.getInstance(project).getAllConfigs()) {
        // Each config is paired with the lock file found for it, and its listeners are then told
        // that the lock changed.
        myComposerLocks.put(config, ComposerConfigUtils.findLockFile(config));
        getConfigListeners(project, config).forEach(l -> l.composerLockChanged(true));
      }
      // Registration comes last, once the map is filled, so lock events that arrive afterwards can
      // find their configs.
      updateFileListeners(project);
    });
  }

  private void updateFileListeners(@NotNull Project project) {
    boolean hasConfigPaths = ComposerConfigManager.getInstance(project).hasConfigPaths();
    // Example: the first call with configs present flips false to true and adds both listeners. A
    // second such call fails the compareAndSet and adds nothing. A call after the last config is
    // gone flips true to false and removes both.
    if (hasConfigPaths && myIsActive.compareAndSet(false, true)) {
      LocalFileSystem.getInstance().addVirtualFileListener(myComposerJsonListener);
      LocalFileSystem.getInstance().addVirtualFileListener(myComposerLockListener);
    }
    else if (!hasConfigPaths && myIsActive.compareAndSet(true, false)) {
      LocalFileSystem.getInstance().removeVirtualFileListener(myComposerJsonListener);
      LocalFileSystem.getInstance().removeVirtualFileListener(myComposerLockListener);
    }
  }

  private void initComposerLocks(@NotNull Project project) {
    for (VirtualFile config : ComposerConfigManager.getInstance(project).getAllConfigs()) {
      myComposerLocks.put(config, ComposerConfigUtils.findLockFile(config));
    }
  }

  private static Collection<ComposerConfigFileListener> getConfigListeners(@NotNull Project project, @Nullable VirtualFile context) {
    // The listener lookup runs inside a read action, and a null context is passed through
    // unchanged.
    return ReadAction.compute(() -> ComposerLibraryStartupActivityKt.getConfigListeners(project, context));
  }

  private static Collection<ComposerConfigFileListener> getAllConfigListeners(@NotNull Project project) {
    // Collects installed-package services, available-version services and the install notifier,
    // and skips nulls. A closed project yields an empty list.
    ArrayList<ComposerConfigFileListener> result = new ArrayList<>();
    ReadAction.run(() -> {
      if (project.isOpen()) {
        ContainerUtil.addAllNotNull(result, ComposerInstalledPackagesService.getAllInstances(project));
        ContainerUtil.addAllNotNull(result, ComposerAvailablePackageVersionsService.getAllInstances(project));
        ContainerUtil.addIfNotNull(result, ComposerInstallNotifier.getInstance(project));
      }
    });
    return result;
  }

  @Override
  public void dispose() {
    // Removes both listeners whatever the value of myIsActive.
    LocalFileSystem.getInstance().removeVirtualFileListener(myComposerLockListener);
    LocalFileSystem.getInstance().removeVirtualFileListener(myComposerJsonListener);
  }

  public static ComposerConfigFileChangesTracker getInstance(@NotNull Project project) {
    return project.getService(ComposerConfigFileChangesTracker.class);
  }
}
