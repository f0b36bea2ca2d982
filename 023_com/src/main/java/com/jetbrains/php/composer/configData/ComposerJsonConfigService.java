/*
 * Tracks the project's Composer config file, whose path comes from ComposerDataService, parses it
 * to JSON and passes the result to every registered config client, each wrapped in a
 * ComposerConfigListener. Three triggers lead into handleChange: a file-system listener fires on
 * edits or deletion of the tracked file, a Composer config listener fires when the configured path
 * changes, and a startup task loads the file once the project is initialized. handleChange swaps
 * the tracked file, registers or unregisters the file listener, parses the file and informs the
 * clients. A separate synchronization-init callback re-sends the current file with the initialized
 * flag set.
 */
package com.jetbrains.php.composer.configData;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.Disposer;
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerJsonConfigService implements Disposable {
  private static final Logger LOG = Logger.getInstance(ComposerJsonConfigService.class);
  private final ComposerDataService myService;
  @NotNull
  private final Project myProject;
  /**
   * The file being watched; while it is non-null the file-system listener is registered, and null
   * means nothing is tracked.
   */
  private VirtualFile myConfig;
  private final List<ComposerConfigListener<?>> myClients;
  private final VirtualFileListener myVirtualFileListener;

  public static ComposerJsonConfigService getInstance(Project project) {
    return ServiceManager.getService(project, ComposerJsonConfigService.class);
  }

  public ComposerJsonConfigService(@NotNull final Project project) {
    // Clients come from the ComposerConfigClient extension point and are fixed here; doInform
    // later walks this list.
    myClients = Collections.synchronizedList(new ArrayList<ComposerConfigListener<?>>());
    myService = ComposerDataService.getInstance(project);
    myProject = project;
    Disposer.register(project, this);
    for (final ComposerConfigClient<?> client : ComposerConfigClient.EP_NAME.getExtensions()) {
      addClient(client);
    }
    myVirtualFileListener = new VirtualFileListener() {
      @Override
      public void fileDeleted(@NotNull final VirtualFileEvent event) {
        // A deleted file is passed on as a null config, so handleChange unregisters the listener
        // and clients get a null element.
        fileChanged(event.getFile(), null);
      }

      @Override
      public void contentsChanged(@NotNull final VirtualFileEvent event) {
        fileChanged(event.getFile(), event.getFile());
      }

      private void fileChanged(final VirtualFile fileToTest, final VirtualFile newConfig) {
        // The listener sees every local file event, so only events on the tracked file are acted
        // on.
        if (myConfig != null && myConfig.equals(fileToTest)) {
          handleChange(newConfig);
        }
      }
    };
    myService.addSynchronizationInitListener(new Runnable() {
      @Override
      public void run() {
        handleInit();
      }
    });
    myService.addConfigListener(new com.jetbrains.php.composer.ComposerConfigListener() {
      @Override
      public void configPathOrLibraryStatusChanged(boolean wasConfigured, boolean isNowConfigured) {
        final VirtualFile newConfig = getCurrentConfigFile();
        // Nothing to do when there is still no file or the same file is configured; a change from
        // a file to none still reaches handleChange.
        if (newConfig == null && myConfig == null) {
          return;
        }
        if (newConfig != null && newConfig.equals(myConfig)) {
          return;
        }
        handleChange(newConfig);
      }
    });
    StartupManager.getInstance(myProject).runWhenProjectIsInitialized(new Runnable() {
      @Override
      public void run() {
        // If the config is valid but syncing was never set up, it is started or suggested before
        // the first load.
        if (myService.isConfigWellConfigured() &&
            myService.getSynchronizationState() == ComposerDataService.SynchronizationState.NOT_INITIALIZED) {
          ComposerSettingSyncConfigClient.initOrSuggestSync(project);
        }
        handleChange(getCurrentConfigFile());
      }
    });
  }

  private <T> void addClient(final ComposerConfigClient<T> client) {
    final ComposerConfigListener<T> listener = new ComposerConfigListener<T>(client);
    myClients.add(listener);
  }

  @Nullable
  private VirtualFile getCurrentConfigFile() {
    final String path = myService.getConfigPath();
    if (StringUtil.isEmptyOrSpaces(path)) {
      return null;
    }
    return LocalFileSystem.getInstance().findFileByPath(path);
  }

  private void handleChange(final VirtualFile newConfig) {
    // The listener is added only when going from no file to a file and removed only in the reverse
    // case, so switching between two files keeps a single registration.
    if (myConfig == null && newConfig != null) {
      LocalFileSystem.getInstance().addVirtualFileListener(myVirtualFileListener);
    } else if (myConfig != null && newConfig == null) {
      LocalFileSystem.getInstance().removeVirtualFileListener(myVirtualFileListener);
    }
    myConfig = newConfig;

    // Parsing happens on the calling thread; only the informing of clients is deferred.
    final JsonElement fileElement = getElement(newConfig);

    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      // Passing the project's disposed condition drops the queued call if the project closes
      // first.
      ApplicationManager.getApplication().invokeLater(() -> doInform(fileElement), ModalityState.NON_MODAL,
                                                      myProject.getDisposed());
    } else {
      doInform(fileElement);
    }
  }

  private void handleInit() {
    // Before any file is tracked there is nothing to re-send.
    if (myConfig == null) return;
    ApplicationManager.getApplication().invokeLater(() -> doInform(getElement(myConfig), true),
                                                    ModalityState.NON_MODAL, myProject.getDisposed());
  }

  private void doInform(final JsonElement fileElement) {
    doInform(fileElement, false);
  }

  private void doInform(final JsonElement fileElement, final boolean initialized) {
    for (ComposerConfigListener<?> client : myClients) {
      client.inform(fileElement, myProject, initialized);
    }
  }

  @Nullable
  private static JsonElement getElement(final VirtualFile newConfig) {
    JsonElement fileElement = null;
    if (newConfig != null) {
      try {
        fileElement = ComposerConfigUtils.parseJson(newConfig);
      }
      catch (IOException e) {
        LOG.warn(e);
      }
      catch (JsonParseException ignore) {}
    }
    return fileElement;
  }

  @Override
  public void dispose() {
    // Called through the Disposer registration made in the constructor with the project as parent.
    LocalFileSystem.getInstance().removeVirtualFileListener(myVirtualFileListener);
  }
}
