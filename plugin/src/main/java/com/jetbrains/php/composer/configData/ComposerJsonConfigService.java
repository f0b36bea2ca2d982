/*
 * Keeps Composer config clients informed of the parsed contents of each Composer config file as
 * the project changes. Each config-client extension is wrapped in a ComposerConfigListener and
 * receives the parsed JSON on four kinds of event: file edits, config path changes, the sync state
 * becoming SYNCHRONIZE, and a first pass after project startup. When the PSR client reports a
 * change, module source folders under the config's directory are removed first, on a background
 * read then an EDT commit. PSR and test-framework clients are then reset, and only after that is
 * the change handled. Informing runs on the Composer config executor, or inline in unit-test mode.
 */
package com.jetbrains.php.composer.configData;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPointListener;
import com.intellij.openapi.extensions.PluginDescriptor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.roots.SourceFolder;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.PathUtil;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.concurrency.annotations.RequiresEdt;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerSettingSyncConfigClient;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.lib.ComposerLibraryService;
import com.jetbrains.php.composer.lib.ComposerLibraryServiceFactory;
import com.jetbrains.php.roots.PhpPsrComposerConfig;
import com.jetbrains.php.testFramework.PhpTestFrameworkComposerConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ComposerJsonConfigService implements Disposable {
  private static final Logger LOG = Logger.getInstance(ComposerJsonConfigService.class);

  private final ComposerDataService myService;
  private final @NotNull Project myProject;
  /**
   * True while myVirtualFileListener is registered with the local file system; compareAndSet in
   * handleChange makes each add or remove happen once per transition.
   */
  private final AtomicReference<Boolean> myIsListenToFileChanges = new AtomicReference<>(false);
  /**
   * Synchronized because extension listeners change it while background threads read it; loops
   * that iterate copy it first.
   */
  private final List<ComposerConfigListener<?>> myClients = Collections.synchronizedList(new ArrayList<>());
  private final VirtualFileListener myVirtualFileListener;

  public static ComposerJsonConfigService getInstance(Project project) {
    return project.getService(ComposerJsonConfigService.class);
  }

  public ComposerJsonConfigService(final @NotNull Project project) {
    myService = ComposerDataService.getInstance(project);
    myProject = project;

    // Only extensions present at construction are wrapped here; ones loaded later arrive through
    // the extension point listener below.
    for (ComposerConfigClient<?> client : ComposerConfigClient.EP_NAME.getExtensions()) {
      addClient(client);
    }
    myVirtualFileListener = new VirtualFileListener() {
      @Override
      public void contentsChanged(final @NotNull VirtualFileEvent event) {
        VirtualFile file = event.getFile();
        if (!isConfiguredConfig(file)) return;
        // An in-place edit has no separate old file, so the edited file serves as both the new and
        // the old config.
        if (wasPsrUpdated(file, file)) {
          cleanRootsAndRun(project, file.getPath(), myService, () -> handleChange(file, file, false));
        }
        else {
          handleChange(file, file, false);
        }
      }
    };
    // When the sync state becomes SYNCHRONIZE, all source folders of the resolved module are
    // cleared (null path), then every config is informed with initialized set to true.
    myService.addSynchronizationInitListener(
      () -> {
        ComposerDataService.SynchronizationState newSyncState = myService.getSynchronizationState();
        if (newSyncState == ComposerDataService.SynchronizationState.SYNCHRONIZE) {
          cleanAllRootsAndRun(project, myService, () -> {
            for (VirtualFile config : ComposerConfigManager.getInstance(myProject).getAllConfigs()) {
              doInform(config, config, true);
            }
          });
        }
      }
    );

    myService.addConfigListener(new com.jetbrains.php.composer.ComposerConfigListener() {
      @Override
      public void configPathChanged(@Nullable String oldPath, @Nullable String newPath, boolean isWellConfigured) {
        // A null or empty path gives a null file; findFileByPath also returns null when nothing
        // exists at that path.
        VirtualFile newFile = StringUtil.isEmpty(newPath)
                              ? null
                              : LocalFileSystem.getInstance().findFileByPath(newPath);
        VirtualFile oldFile = StringUtil.isEmpty(oldPath) ? null : LocalFileSystem.getInstance().findFileByPath(oldPath);

        // Roots are cleaned only when there was an old path, since only folders under the old
        // config's directory are removed.
        if (oldPath != null && wasPsrUpdated(newFile, oldFile)) {
          cleanRootsAndRun(project, oldPath, myService, () -> handleChange(newFile, oldFile, false));
        }
        else {
          handleChange(newFile, oldFile, false);
        }
      }
    });

    ComposerConfigClient.EP_NAME.addExtensionPointListener(new ExtensionPointListener<>() {
      @Override
      public void extensionAdded(@NotNull ComposerConfigClient<?> extension, @NotNull PluginDescriptor pluginDescriptor) {
        addClient(extension);
      }

      @Override
      public void extensionRemoved(@NotNull ComposerConfigClient<?> extension, @NotNull PluginDescriptor pluginDescriptor) {
        // Drops every wrapper around the removed extension; passing this as the parent disposable
        // unregisters the listener with the service.
        myClients.removeIf(client -> client.usesConfigClient(extension));
      }
    }, this);
    // Startup handling waits until the project is initialized and then runs on the app executor,
    // off the EDT, except in unit tests.
    StartupManager.getInstance(myProject).runWhenProjectIsInitialized(() -> {
      Runnable init = () -> {
        if (myProject.isDisposed()) {
          return;
        }

        //Sync settings are initialized only for a well-configured config that has not been initialized yet.
        if (myService.isConfigWellConfigured() &&
            myService.getSynchronizationState() == ComposerDataService.SynchronizationState.NOT_INITIALIZED) {
          ComposerSettingSyncConfigClient.initOrSuggestSync(myProject);
        }

        for (VirtualFile config : ComposerConfigManager.getInstance(myProject).getAllConfigs()) {
            // In a headless environment the first pass is sent with initialized set to true.
            handleChange(config, config, ApplicationManager.getApplication().isHeadlessEnvironment());
        }
      };
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        init.run();
      }
      else {
        AppExecutorUtil.getAppExecutorService().execute(init);
      }
    });

  }

  /**
   * Builds a modifiable root model with the matching source folders removed, in a non-blocking
   * read action that waits for smart mode and expires with parentDisposable. Requests with the
   * same key are coalesced: the config path, or the main config path when it is null. The model is
   * then committed on the UI thread by the overload below.
   */
  private void cleanRootsAndRun(final @NotNull Project project,
                                final @Nullable String configPath,
                                final @NotNull Disposable parentDisposable, final @NotNull Runnable runAfter) {
    ReadAction
      .nonBlocking(() -> {
        Module module = getModule(project, configPath);
        // A missing module or one with no content entries yields null, so nothing is committed but
        // runAfter still runs.
        if (module != null && ModuleRootManager.getInstance(module).getContentEntries().length != 0) {
          ModifiableRootModel modifiableModel = ModuleRootManager.getInstance(module).getModifiableModel();
          try {
            cleanSourceFolders(modifiableModel, configPath);
          }
          catch (Throwable t) {
            modifiableModel.dispose();
            throw t;
          }
          return modifiableModel;
        }
        else {
          return null;
        }
      })
      .inSmartMode(project)
      .expireWith(parentDisposable)
      .coalesceBy(configPath != null ? configPath : StringUtil.notNullize(ComposerConfigManager.getInstance(project).getMainConfigPath()), parentDisposable)
      .finishOnUiThread(ModalityState.nonModal(), (modifiableModel) -> cleanRootsAndRun(modifiableModel, configPath, runAfter))
      .submit(AppExecutorUtil.getAppExecutorService());
  }

  /**
   * Returns false when no PSR client is registered, or when the new config is null or fails to
   * parse. Otherwise the PSR client compares the new JSON against the old config, or against the
   * new one when there is no old config.
   */
  private boolean wasPsrUpdated(@Nullable VirtualFile newConfig, @Nullable VirtualFile oldConfig) {
    ComposerConfigListener<?> psrConfigClient =
      ContainerUtil.find(myClients, (client -> client.getClient() instanceof PhpPsrComposerConfig));
    if (psrConfigClient == null) return false;
    final JsonElement fileElement = getElement(newConfig);
    if (fileElement == null || newConfig == null) return false;
    return psrConfigClient.wasUpdated(fileElement, oldConfig != null ? oldConfig : newConfig, myProject);
  }

  /**
   * Commits under a write action unless the project is disposed, and disposes the model in finally
   * either way. The client reset and runAfter then move to a pooled thread, so runAfter never runs
   * on the EDT outside tests.
   */
  @RequiresEdt
  private void cleanRootsAndRun(@Nullable ModifiableRootModel modifiableModel,
                                final @Nullable String configPath, final @NotNull Runnable runAfter) {
    ThreadingAssertions.assertEventDispatchThread();
    if (modifiableModel != null) {
      try {
        if (!myProject.isDisposed()) {
          WriteAction.run(() -> modifiableModel.commit());
        }
      }
      finally {
        if (!modifiableModel.isDisposed()) {
          modifiableModel.dispose();
        }
      }
    }
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      resetClientsAndRun(configPath, runAfter);
    }
    else {
      ApplicationManager.getApplication().executeOnPooledThread(() -> resetClientsAndRun(configPath, runAfter));
    }
  }

  /**
   * A null path clears every source folder. Otherwise only folders inside the config's directory
   * go: for /p/a/composer.json the prefix is /p/a/, so /p/a/src is removed and /p/ab/src is kept.
   */
  private static void cleanSourceFolders(@NotNull ModifiableRootModel modifiableModel, @Nullable String configPath) {
    for (ContentEntry entry : modifiableModel.getContentEntries()) {
      if (configPath == null) {
        entry.clearSourceFolders();
      }
      else {
        for (SourceFolder folder : entry.getSourceFolders()) {
          if (VirtualFileManager.extractPath(folder.getUrl()).startsWith(PathUtil.getParentPath(configPath) + "/")) {
            entry.removeSourceFolder(folder);
          }
        }
      }
    }
  }

  /**
   * Only PSR and test-framework clients are reset, so they rebuild their state from the next
   * inform; the list is copied to allow concurrent changes.
   */
  private void resetClientsAndRun(@Nullable String configPath, @NotNull Runnable runAfter) {
    for (ComposerConfigListener<?> client : new ArrayList<>(myClients)) {
      if (client.isClientInstanceOf(PhpPsrComposerConfig.class, PhpTestFrameworkComposerConfig.class)) {
        client.reset(configPath);
      }
    }
    runAfter.run();
  }

  /**
   * With a null path this resolves the module holding the main config, or the single module when
   * there is no main config. Several modules and no main config give null.
   */
  private static @Nullable Module getModule(@NotNull Project project, @Nullable String configPath) {
    if (configPath == null) {
      VirtualFile mainConfig = ComposerConfigManager.getInstance(project).getMainConfig();
      if (mainConfig != null) {
        return ProjectRootManager.getInstance(project).getFileIndex().getModuleForFile(mainConfig);
      }
      else {
        Module[] modules = ModuleManager.getInstance(project).getModules();
        return modules.length == 1 ? modules[0] : null;
      }
    }
    return PhpPsrComposerConfig.getModule(project, configPath);
  }

  private void cleanAllRootsAndRun(final @NotNull Project project, final @NotNull Disposable parentDisposable,
                                   final @NotNull Runnable runAfter) {
    cleanRootsAndRun(project, null, parentDisposable, runAfter);
  }


  private boolean isConfiguredConfig(VirtualFile newConfig) {
    return ComposerConfigManager.getInstance(myProject).isConfigFile(newConfig);
  }

  private <T> void addClient(ComposerConfigClient<T> client) {
    ComposerConfigListener<T> listener = new ComposerConfigListener<>(client);
    myClients.add(listener);
  }

  /**
   * Registers the file listener while config paths exist and removes it when none remain. The old
   * config identifies the clients' target when present; for example a path cleared from /a to
   * nothing informs /a with a null new file, so fileElement is null. When both files are null,
   * nothing is informed.
   */
  private void handleChange(@Nullable VirtualFile newConfig, @Nullable VirtualFile oldConfig, final boolean initialized) {
    boolean hasConfigPaths = ComposerConfigManager.getInstance(myProject).hasConfigPaths();
    if (!hasConfigPaths && myIsListenToFileChanges.compareAndSet(true, false)) {
      LocalFileSystem.getInstance().removeVirtualFileListener(myVirtualFileListener);
    }
    else if (hasConfigPaths && myIsListenToFileChanges.compareAndSet(false, true)) {
      LocalFileSystem.getInstance().addVirtualFileListener(myVirtualFileListener);
    }

    final @Nullable VirtualFile configToInform = oldConfig != null ? oldConfig : newConfig;
    if (configToInform == null) {
      return;
    }

    doInform(newConfig, configToInform, initialized);

  }

  private void doInform(final @Nullable VirtualFile newConfig, @NotNull VirtualFile config, final boolean initialized) {
    Runnable inform = () -> {
      // The JSON comes from the new file, while clients are told about config, which may be the
      // old file.
      final JsonElement fileElement = getElement(newConfig);
      if (LOG.isTraceEnabled()) {
        LOG.trace("inform() with initialized " + initialized + "\n" + "fileElement " +
                  (fileElement == null ? "<null>" : fileElement.toString()));
      }

      // Runs before the clients are informed, so they see a library service bound to this config.
      ensureComposerLibraryServiceUpdated(config);

      // Loops over a copy, so clients added or removed meanwhile do not disturb this pass.
      for (ComposerConfigListener<?> client : new ArrayList<>(myClients)) {
        client.inform(fileElement, config, myProject, initialized);
      }
    };
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      inform.run();
    }
    else {
      ComposerUtils.COMPOSER_CONFIG_EXECUTOR.execute(inform);
    }
  }

  private void ensureComposerLibraryServiceUpdated(@NotNull VirtualFile config) {
    // Runs synchronously on the calling thread inside a read action, and libraries are reloaded
    // only when the service's config differs from the given one.
    ReadAction.nonBlocking(() -> {
        LOG.trace("Force update of the composer library service for project: " + myProject.getName());
        final ComposerLibraryService composerLibraryService =  ComposerLibraryServiceFactory.getInstance(myProject, config);
        if (!config.equals(composerLibraryService.getConfig())){
            composerLibraryService.reloadLibraries(false, Collections.emptySet(), composerLibraryService.isUpdatingLibrary(),
            composerLibraryService.isUpdatingLibrary());
        }
        return null;
      })
      .expireWith(this)
      .executeSynchronously();
  }


  /**
   * Returns null for a null file, for an I/O error (logged as a warning) and for malformed JSON
   * (ignored).
   */
  private static @Nullable JsonElement getElement(VirtualFile newConfig) {
    JsonElement fileElement = null;
    if (newConfig != null) {
      try {
        fileElement = ComposerConfigUtils.parseJson(newConfig);
      }
      catch (IOException e) {
        LOG.warn(e);
      }
      catch (JsonParseException ignore) {
      }
    }
    return fileElement;
  }

  @Override
  public void dispose() {
    // Removal runs even if the listener was never registered, since the flag is not checked here.
    LocalFileSystem.getInstance().removeVirtualFileListener(myVirtualFileListener);
  }
}
