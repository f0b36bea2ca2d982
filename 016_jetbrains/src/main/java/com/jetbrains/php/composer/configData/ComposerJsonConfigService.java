/*
 * Parses the project's Composer config files and hands the JSON to each registered config client,
 * wrapped in a ComposerConfigListener. The constructor wires up four triggers: the clients'
 * extension point, sync-state changes, config-path changes, and a one-off pass once the project is
 * initialized. Each trigger ends in handleChange or handleInit, which parse the file and reach
 * doInform. doInform walks the shared myClients list. handleChange also keeps a file-content
 * listener registered only while at least one config exists, so edits to a config file feed back
 * into handleChange.
 */
package com.jetbrains.php.composer.configData;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPointListener;
import com.intellij.openapi.extensions.PluginDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerSettingSyncConfigClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerJsonConfigService implements Disposable {
  private static final Logger LOG = Logger.getInstance(ComposerJsonConfigService.class);

  private final ComposerDataService myService;
  @NotNull
  private final Project myProject;

  /**
   * True while myVirtualFileListener is registered with LocalFileSystem; the compareAndSet calls
   * in handleChange make each add or remove happen once per transition.
   */
  private final AtomicReference<Boolean> myIsListenToFileChanges = new AtomicReference<>(false);
  /**
   * One listener per client, each remembering what its client last consumed; entries come from the
   * extension point and are dropped when their extension is removed.
   */
  private final List<ComposerConfigListener<?>> myClients = Collections.synchronizedList(new ArrayList<>());
  /**
   * Reacts only to files in the current config list, passing the same file as new and old so it is
   * re-parsed and informed under itself.
   */
  private final VirtualFileListener myVirtualFileListener = new VirtualFileListener() {
    @Override
    public void contentsChanged(@NotNull VirtualFileEvent event) {
      if (isConfiguredConfig(event.getFile())) {
        handleChange(event.getFile(), event.getFile(), false);
      }
    }
  };

  public static ComposerJsonConfigService getInstance(Project project) {
    return project.getService(ComposerJsonConfigService.class);
  }

  public ComposerJsonConfigService(@NotNull Project project) {
    myService = ComposerDataService.getInstance(project);
    myProject = project;

    // Clients already registered when the service is built; later ones arrive through the
    // extension point listener below.
    for (ComposerConfigClient<?> client : ComposerConfigClient.EP_NAME.getExtensions()) {
      addClient(client);
    }

    // Switching to SYNCHRONIZE re-delivers every config with initialized=true, so each client's
    // consume runs even if the file did not change.
    myService.addSynchronizationInitListener(newSyncState -> {
      if (newSyncState == ComposerDataService.SynchronizationState.SYNCHRONIZE) {
        for (VirtualFile config : ComposerConfigManager.getInstance(myProject).getAllConfigs()) {
          handleInit(config);
        }
      }
    });
    // An empty path becomes null; handleChange parses the new file but informs under the old one
    // when there is one.
    myService.addConfigListener(new com.jetbrains.php.composer.ComposerConfigListener() {
      @Override
      public void configPathChanged(@Nullable String oldPath, @Nullable String newPath, boolean isWellConfigured) {
        VirtualFile newConfig = StringUtil.isEmpty(newPath) ? null : LocalFileSystem.getInstance().findFileByPath(newPath);
        VirtualFile oldConfig = StringUtil.isEmpty(oldPath) ? null : LocalFileSystem.getInstance().findFileByPath(oldPath);
        handleChange(newConfig, oldConfig, false);
      }
    });
    // Registered with this service as parent disposable, so the listener goes away on dispose.
    ComposerConfigClient.EP_NAME.addExtensionPointListener(new ExtensionPointListener<>() {
      @Override
      public void extensionAdded(@NotNull ComposerConfigClient<?> extension, @NotNull PluginDescriptor pluginDescriptor) {
        addClient(extension);
      }

      @Override
      public void extensionRemoved(@NotNull ComposerConfigClient<?> extension, @NotNull PluginDescriptor pluginDescriptor) {
        // Removal matches by identity, so only the listener wrapping that exact extension instance
        // is dropped.
        myClients.removeIf(it -> it.usesConfigClient(extension));
      }
    }, this);

    // Deferred until the project is initialized; in a headless environment initialized is true,
    // forcing every client to consume.
    StartupManager.getInstance(myProject).runWhenProjectIsInitialized(() -> {
      if (myService.isConfigWellConfigured() &&
          myService.getSynchronizationState() == ComposerDataService.SynchronizationState.NOT_INITIALIZED) {
        // Sync is offered only when the config is usable and sync has never been set up.
        ComposerSettingSyncConfigClient.initOrSuggestSync(project);
      }
      for (VirtualFile config : ComposerConfigManager.getInstance(myProject).getAllConfigs()) {
        handleChange(config, config, ApplicationManager.getApplication().isHeadlessEnvironment());
      }
    });
  }

  private boolean isConfiguredConfig(@SuppressWarnings("SameParameterValue") VirtualFile newConfig) {
    return newConfig != null &&
           ComposerConfigManager.getInstance(myProject).getAllConfigs().contains(newConfig);
  }

  private <T> void addClient(ComposerConfigClient<T> client) {
    ComposerConfigListener<T> listener = new ComposerConfigListener<>(client);
    myClients.add(listener);
  }

  /**
   * The listener toggle runs before the null check, so a call with both files null still adjusts
   * it. For example, when the last config is removed the flag goes true to false and the listener
   * is removed; when the first appears it is added.
   */
  private void handleChange(@Nullable VirtualFile newConfig, @Nullable VirtualFile oldConfig, boolean initialized) {
    List<VirtualFile> configs = ComposerConfigManager.getInstance(myProject).getAllConfigs();
    if (configs.isEmpty()) {
      if (myIsListenToFileChanges.compareAndSet(true, false)) {
        LocalFileSystem.getInstance().removeVirtualFileListener(myVirtualFileListener);
      }
    }
    else if (myIsListenToFileChanges.compareAndSet(false, true)) {
      LocalFileSystem.getInstance().addVirtualFileListener(myVirtualFileListener);
    }
    JsonElement fileElement = getElement(newConfig);
    VirtualFile configJson = oldConfig != null ? oldConfig : newConfig;
    if (configJson == null) return;

    // Headless runs inline and keeps the flag; otherwise the call is posted to the non-modal UI
    // queue and dropped once the project is disposed. That path uses the two-argument doInform, so
    // initialized is false there.
    if (ApplicationManager.getApplication().isHeadlessEnvironment()) {
      doInform(fileElement, configJson, initialized);
    }
    else {
      ApplicationManager.getApplication()
        .invokeLater(() -> {
                       doInform(fileElement, configJson);
                     }, ModalityState.NON_MODAL,
                     myProject.getDisposed());
    }
  }

  /**
   * Always posted to the UI queue; the file is parsed when the task runs, not when it is queued.
   */
  private void handleInit(@NotNull VirtualFile config) {
    ApplicationManager.getApplication()
      .invokeLater(() -> doInform(getElement(config), config, true), ModalityState.NON_MODAL,
                   myProject.getDisposed());
  }

  private void doInform(JsonElement fileElement, @NotNull VirtualFile config) {
    doInform(fileElement, config, false);
  }

  /**
   * Every listener gets the same element; each one's isAccept decides whether that file concerns
   * its client.
   */
  private void doInform(JsonElement fileElement, @NotNull VirtualFile config, boolean initialized) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("inform() with initialized " + initialized +
                "\nfileElement " + (fileElement != null ? fileElement.toString() : "<null>"));
    }

    for (ComposerConfigListener<?> client : myClients) {
      client.inform(fileElement, config, myProject, initialized);
    }
  }

  /**
   * Returns null for a missing file, an I/O failure (logged) or malformed JSON (silently), so
   * listeners then find null at every path.
   */
  @Nullable
  private static JsonElement getElement(VirtualFile newConfig) {
    JsonElement fileElement = null;
    if (newConfig != null) {
      try {
        fileElement = ComposerConfigUtils.parseJson(newConfig);
      }
      catch (IOException e) {
        LOG.warn(e);
      }
      catch (JsonParseException e) {
        // ignore
      }
    }
    return fileElement;
  }

  @Override
  public void dispose() {
    // Removes the file listener unconditionally, whether or not handleChange ever added it.
    LocalFileSystem.getInstance().removeVirtualFileListener(myVirtualFileListener);
  }
}
