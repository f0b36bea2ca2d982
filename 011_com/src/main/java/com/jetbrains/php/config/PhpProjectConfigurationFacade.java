/*
 * Project-wide entry point for PHP settings, joining workspace state (the selected interpreter
 * name), shared state (the language level) and the debug server list. Interpreter, debug extension
 * and phpinfo lookups all start from the selected interpreter name and return null when it is
 * unset or unresolved. Server reads and writes go to the workspace servers component, and the
 * multi-step ones run under myLock. Most changes end by publishing a state-changed event on the
 * project message bus. A language level change also notifies its own topic, bumps a static
 * tracker, clears caches, reparses open PHP files and restarts highlighting.
 */
package com.jetbrains.php.config;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.FileContentUtilCore;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpCaches;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCacheImpl;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.config.servers.PhpProjectServersManager;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.config.servers.PhpServersWorkspaceStateComponent;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.util.PhpOsUtil;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpProjectConfigurationFacade {
  /**
   * Held for the find-then-add loop in addServer, the lookups in both findServer methods and the
   * replacement in updateServers; getServers and setServers themselves take no lock.
   */
  private final Object myLock = new Object();
  /**
   * Bumped only when setLanguageLevel sees a different level, so values cached against this
   * tracker are recomputed after a level switch.
   */
  public static final SimpleModificationTracker LANGUAGE_LEVEL_CHANGED_MODIFICATION_TRACKER = new SimpleModificationTracker();
  private final Project myProject;

  public static PhpProjectConfigurationFacade getInstance(@NotNull final Project project) {
    return project.getService(PhpProjectConfigurationFacade.class);
  }

  public static @NotNull String getPhpExecutable(final @Nullable Project project) {
    // The name depends only on whether the target is Windows, for example "php.exe" there and
    // "php" elsewhere; the other overloads follow the same rule with a path or string.
    return PhpOsUtil.isWindows(project) ? "php.exe" : "php";
  }

  public static @NotNull String getPhpExecutable(final @Nullable Path phpHomePath) {
    return PhpOsUtil.isWindows(phpHomePath) ? "php.exe" : "php";
  }

  public static @NotNull String getPhpExecutable(final @Nullable String phpHomePath) {
    return PhpOsUtil.isOnWindowsEnvironment(phpHomePath) ? "php.exe" : "php";
  }

  public static @NotNull String getPhpCgi(final @Nullable Project project) {
    return PhpOsUtil.isWindows(project) ? "php-cgi.exe" : "php-cgi";
  }

  public static @NotNull String getPhpCgi(final @Nullable String phpHomePath) {
    return PhpOsUtil.isOnWindowsEnvironment(phpHomePath) ? "php-cgi.exe" : "php-cgi";
  }

  public PhpProjectConfigurationFacade(@NotNull Project project) {
    myProject = project;
  }

  public void fireStateChanged() {
    // syncPublisher calls the listeners on the current thread before this method returns.
    myProject.getMessageBus().syncPublisher(PhpProjectSharedConfiguration.StateChangedListener.TOPIC).stateChanged();
  }

  public @Nullable String getPhpHome() {
    final PhpInterpreter interpreter = getInterpreter();
    // Null when no interpreter name is stored or the stored name matches no configured
    // interpreter.
    return interpreter != null ? interpreter.getHomePath() : null;
  }

  public @Nullable PhpDebugExtension getInterpreterDebugExtension(final @Nullable PhpInterpreter interpreter) {
    // Falls back to the selected interpreter when none is passed, and yields null when that
    // interpreter has no debugger id.
    final PhpInterpreter currentInterpreter = interpreter != null ? interpreter : getInterpreter();
    return currentInterpreter != null && !StringUtil.isEmpty(currentInterpreter.getDebuggerId()) ?
           PhpDebugUtil.getDebugExtensionByDebuggerId(currentInterpreter.getDebuggerId()) :
           null;
  }

  public @Nullable PhpInterpreter getInterpreter() {
    final String interpreterName = getProjectConfiguration().getInterpreterName();
    return interpreterName != null ? PhpInterpretersManagerImpl.getInstance(myProject).findInterpreter(interpreterName) : null;
  }

  public void onSelectedInterpreterRename(@NotNull PhpInterpreterBasedConfig config, @Nullable String oldName, @Nullable String newName) {
    final String selectedInterpreterName = config.getInterpreterName();
    // The selection follows a rename only if it pointed at the old name and the new name is
    // non-empty; the event is published either way.
    if (StringUtil.isNotEmpty(newName) && StringUtil.equals(selectedInterpreterName, oldName)) {
      config.setInterpreterName(newName);
    }
    fireStateChanged();
  }

  public void updateSelectedInterpreterName(final @Nullable String oldName, final @Nullable String newName) {
    final String currentInterpreterName = getProjectConfiguration().getInterpreterName();
    if (StringUtil.isNotEmpty(newName)) {
      if (StringUtil.equals(currentInterpreterName, oldName)) {
        getProjectConfiguration().setInterpreterName(newName);
      }
      else {
        // If the selection does not match oldName but also resolves to no interpreter, it is
        // replaced with newName as well: with "A" selected but no longer present, renaming "B" to
        // "C" selects "C".
        PhpInterpretersManagerImpl interpretersManager = PhpInterpretersManagerImpl.getInstance(myProject);
        final PhpInterpreter interpreter = interpretersManager.findInterpreter(currentInterpreterName);
        if (interpreter == null) {
          getProjectConfiguration().setInterpreterName(newName);
        }
      }
    }
    // Published even when the selection was left as it was.
    fireStateChanged();
  }

  public @Nullable PhpInfo getPhpInfo() {
    final PhpInterpreter interpreter = getInterpreter();

    if (interpreter != null) {
      final String phpInfoId = interpreter.getName();
      // The phpinfo cache is keyed by interpreter name, so a renamed interpreter resolves under
      // its new name.
      final PhpInfo phpInfo = PhpInterpretersPhpInfoCacheImpl.getInstance(myProject).getPhpInfo(phpInfoId);
      if (phpInfo != null) {
        return phpInfo;
      }
    }

    return null;
  }

  public PhpProjectWorkspaceConfiguration.State getProjectConfiguration() {
    return myProject.getService(PhpProjectWorkspaceConfiguration.class).getState();
  }

  public void updateServers(@NotNull List<PhpServer> servers) {
    synchronized (myLock) {
      // The list is replaced under the lock, but the event is published after the lock is
      // released, so listeners never run while it is held.
      setServers(servers);
    }
    fireStateChanged();
  }

  public String addServer(@NotNull PhpServer server, @NotNull String name) {
    String newName = name;
    int i = 1;
    synchronized (myLock) {
      // Suffixes are always built from the original name: with "Local" and "Local (1)" taken, the
      // loop tries "Local (1)" with i=1, then "Local (2)" with i=2, and returns "Local (2)".
      while (findServer(newName) != null) {
        newName = name + " (" + i++ + ")";
      }
      // The name check and the add stay under one lock, so two concurrent addServer calls cannot
      // both take the same free name.
      server.setName(newName);
      getServers().add(server);
    }

    fireStateChanged();

    return newName;
  }

  public @Nullable PhpServer findServer(final @Nullable String name) {
    if (name == null) {
      return null;
    }
    synchronized (myLock) {
      final List<PhpServer> servers = getServers();
      for (PhpServer server : servers) {
        // Case-sensitive exact match, and the first server with that name wins.
        if (name.equals(server.getName())) {
          return server;
        }
      }
      return null;
    }
  }

  public @Nullable PhpServer findServer(@NotNull String host, int port) {
    synchronized (myLock) {
      for (PhpServer server : getServers()) {
        // What counts as a host and port match is left to PhpServer.equals(String, int).
        if (server.equals(host, port)) {
          return server;
        }
      }
    }
    return null;
  }

  public @NotNull List<PhpServer> getServers() {
    // This is the list held by the workspace component, so addServer's add changes the stored
    // state directly.
    return getWorkspaceServersConfiguration().getServers();
  }

  public void setServers(@NotNull List<PhpServer> servers) {
    getWorkspaceServersConfiguration().setServers(servers);
  }

  public boolean isSharedServer(@NotNull PhpServer server) {
    return getWorkspaceServersConfiguration().isConfigurationShared(server);
  }

  public void setSharedServer(final @NotNull PhpServer server, boolean shared) {
    getWorkspaceServersConfiguration().setConfigurationShared(server, shared);
  }

  private @NotNull PhpServersWorkspaceStateComponent getWorkspaceServersConfiguration() {
    final PhpServersWorkspaceStateComponent serversConfiguration = PhpServersWorkspaceStateComponent.getInstance(myProject);
    // also makes sure the project servers manager is created
    PhpProjectServersManager.getInstance(myProject);
    return serversConfiguration;
  }

  public @NotNull PhpProjectSharedConfiguration.State getProjectSharedConfiguration() {
    return myProject.getService(PhpProjectSharedConfiguration.class).getState();
  }

  public @NotNull PhpLanguageLevel getLanguageLevel() {
    return getProjectSharedConfiguration().getLanguageLevel();
  }

  public void setLanguageLevel(@NotNull PhpLanguageLevel languageLevel) {
    final PhpProjectSharedConfiguration.State configuration = getProjectSharedConfiguration();
    // All the side effects below are skipped when the level is unchanged.
    if (configuration.getLanguageLevel() != languageLevel) {
      // Listeners run before the new level is stored, so during the callback getLanguageLevel
      // still returns the old level.
      myProject.getMessageBus().syncPublisher(PhpProjectSharedConfiguration.StateChangedListener.LANGUAGE_LEVEL_CHANGED_TOPIC).languageLevelChanged(languageLevel);
      LANGUAGE_LEVEL_CHANGED_MODIFICATION_TRACKER.incModificationCount();

      configuration.setLanguageLevel(languageLevel);
      // Caches are cleared only after the new level is stored, so recomputed entries see it.
      PhpCaches.getInstance(myProject).clearCaches(false);

      reparseOpenedFiles();

      // Passing this facade as the reason, highlighting restarts so open editors are checked
      // against the new level.
      DaemonCodeAnalyzer.getInstance(myProject).restart(this);
    }
  }

  private static void reparseOpenedFiles() {
    final Set<@NlsSafe String> extensions = ContainerUtil.map2Set(PhpFileType.INSTANCE.getExtensions(), s -> s);
    final Stream<VirtualFile> openFiles = Arrays.stream(ProjectManager.getInstance().getOpenProjects())
      .flatMap(p -> Arrays.stream(FileEditorManager.getInstance(p).getOpenFiles()));
    // Open files of every open project are included, not only this one, and a file is kept when
    // its extension is among the PHP file type's extensions.
    final Set<VirtualFile> phpFiles = openFiles.filter(file -> extensions.contains(file.getExtension())).collect(Collectors.toSet());
    FileContentUtilCore.reparseFiles(phpFiles);
  }
}
