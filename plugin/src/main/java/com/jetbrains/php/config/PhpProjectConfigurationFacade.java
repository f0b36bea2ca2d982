/*
 * Front end for a project's PHP settings, which live in several per-project state services: the
 * selected interpreter and include path sit in the workspace state, extensions and the stubs path
 * in the runtime state, the language level in the shared state, and servers in the servers
 * workspace component. The interpreter name is looked up in the interpreters manager to get the
 * home path, the debug extension and the cached phpinfo. Setters push their side effects
 * themselves, such as library updates, root change events, a daemon restart or a state-changed
 * broadcast. Server reads and edits made here hold one lock.
 */
package com.jetbrains.php.config;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.Topic;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCacheImpl;
import com.jetbrains.php.config.library.PhpIncludePathManager;
import com.jetbrains.php.config.library.PhpRuntimeLibraryRootsProvider;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.config.servers.PhpProjectServersManager;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.config.servers.PhpServersWorkspaceStateComponent;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.PhpDebugUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.jetbrains.php.util.PhpOsUtil;

public class PhpProjectConfigurationFacade {

  /**
   * Picked from the OS the IDE runs on, once, when the class loads.
   */
  public static final String PHP_EXECUTABLE = SystemInfo.isWindows ? "php.exe" : "php";
  public static final String PHP_CGI = SystemInfo.isWindows ? "php-cgi.exe" : "php-cgi";
  /**
   * Used by getEffectiveIncludePath to keep only absolute entries.
   */
  private static final Condition<String> EFFECTIVE_INCLUDE_PATH_CONDITION = path -> FileUtil.isAbsolute(path);
  /**
   * Extensions are merged with this map when read and diffed against it when stored, so as it
   * stands the stored runtime map alone decides the result.
   */
  public static final Map<String, Boolean> DEFAULT_EXTENSIONS = Collections.emptyMap();
  /**
   * Held by updateServers, addServer and both findServer overloads around their server list
   * access.
   */
  private final Object myLock = new Object();

  private final Project myProject;

  public static PhpProjectConfigurationFacade getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PhpProjectConfigurationFacade.class);
  }

  public PhpProjectConfigurationFacade(@NotNull Project project) {
    myProject = project;
  }

  /**
   * syncPublisher runs every StateChangedListener subscribed on the project bus at once, on the
   * calling thread, before this returns.
   */
  public void fireStateChanged() {
    myProject.getMessageBus().syncPublisher(StateChangedListener.TOPIC).stateChanged();
  }

  /**
   * Interface to listen changes to the PHP project config:
   * <ul>
   * <li>interpreter name changes (user has selected other configuration)</li>
   * <li>php servers configuration changes</li>
   * </ul>
   */
  public interface StateChangedListener {
    Topic<StateChangedListener> TOPIC = Topic.create("stateChanged", StateChangedListener.class);

    void stateChanged();
  }

  @Nullable
  public String getPhpHome() {
    final PhpInterpreter interpreter = getInterpreter();
    return interpreter != null ? interpreter.getHomePath() : null;
  }

  @Nullable
  public PhpDebugExtension getInterpreterDebugExtension() {
    final PhpInterpreter interpreter = getInterpreter();
    if (interpreter != null) {
      final String debuggerId = interpreter.getDebuggerId();
      if (!StringUtil.isEmpty(debuggerId)) {
        return PhpDebugUtil.getDebugExtensionByDebuggerId(debuggerId);
      }
    }
    return null;
  }

  @Nullable
  public PhpInterpreter getInterpreter() {
    // A null name means no interpreter is selected, and a name the manager does not know also
    // yields null.
    final String interpreterName = getProjectConfiguration().getInterpreterName();
    return interpreterName != null
           ? PhpInterpretersManagerImpl.getInstance(myProject).findInterpreter(interpreterName)
           : null;
  }

  public void onSelectedInterpreterRename(@NotNull PhpInterpreterBasedConfig config,
                                          @Nullable String oldName,
                                          @Nullable String newName) {
    String interpreterName = config.getInterpreterName();
    // Renames only when the config still points at the old name, so renaming some other
    // interpreter leaves it alone. An empty new name is ignored, and listeners are notified in
    // every case.
    if (StringUtil.isNotEmpty(newName) && StringUtil.equals(interpreterName, oldName)) {
      config.setInterpreterName(newName);
    }

    fireStateChanged();
  }

  /**
   * Updates the name of the selected php interpreter if it currently has the old name.
   */
  public void updateSelectedInterpreterName(@Nullable String oldName, @Nullable String newName) {
    // Same rule as onSelectedInterpreterRename, applied to the workspace state: selected "PHP 8"
    // renamed from "PHP 8" to "PHP 8.1" is updated, a rename of "PHP 7" changes nothing.
    String interpreterName = getProjectConfiguration().getInterpreterName();
    if (StringUtil.isNotEmpty(newName) && StringUtil.equals(interpreterName, oldName)) {
      getProjectConfiguration().setInterpreterName(newName);
    }

    fireStateChanged();
  }

  @Nullable
  public PhpInfo getPhpInfo() {
    final PhpInterpreter interpreter = getInterpreter();
    if (interpreter != null) {
      final String interpreterName = interpreter.getName();
      // phpinfo comes only from the per-interpreter cache and is never computed here, so an empty
      // cache gives null.
      PhpInfo phpInfo = PhpInterpretersPhpInfoCacheImpl.getInstance(myProject).getPhpInfo(interpreterName);
      if (phpInfo != null) {
        return phpInfo;
      }
    }
    return null;
  }

  @NotNull
  public List<String> getIncludePath() {
    return getProjectConfiguration().getIncludePath();
  }

  public void setIncludePath(@NotNull List<String> includePath) {
    getProjectConfiguration().setIncludePath(includePath);
    // The stored path must be set first, because the project library is rebuilt from it.
    PhpIncludePathManager.getInstance(myProject).updateProjectLibrary(false);
  }

  @NotNull
  public Map<String, Boolean> getExtensions() {
    return ContainerUtil.union(DEFAULT_EXTENSIONS, getPhpRuntimeConfiguration().getExtensions());
  }

  public void setExtensions(@NotNull Map<String, Boolean> extensions) {
    Map<String, Boolean> userExtensions = getExtensionsWithoutDefault(extensions);
    getPhpRuntimeConfiguration().setExtensions(userExtensions);
    PhpRuntimeLibraryRootsProvider.fireRootsChanged(myProject);
  }

  public static Map<String, Boolean> getExtensionsWithoutDefault(@NotNull Map<String, Boolean> extensions) {
    // With the empty default map, every couple's first value is null, so only extensions mapped to
    // false survive: {"xdebug": false, "gd": true} is stored as {"xdebug": false}.
    final Map<String, Couple<Boolean>> diff = ContainerUtil.diff(DEFAULT_EXTENSIONS, extensions);
    return StreamEx.of(diff.entrySet())
      .filter(entry -> entry.getValue().getFirst() != null || !entry.getValue().getSecond())
      .toMap(Map.Entry::getKey, e -> e.getValue().getSecond());
  }

  @NotNull
  public String getDefaultStubsPath() {
    return getDefaultStubsPathWithMigration();
  }

  public void setDefaultStubsPath(@NotNull String defaultStubsPath) {
    // Reading through the migration path ensures a stubs path still held in the workspace state is
    // compared and replaced, not the stale runtime one.
    String previousDefaultStubsPath = getDefaultStubsPathWithMigration();
    // An unchanged path does nothing: roots are not rebuilt and no event fires.
    if (!previousDefaultStubsPath.equals(defaultStubsPath)) {
      PhpRuntimeLibraryRootsProvider.applyNewStubsPath(previousDefaultStubsPath, defaultStubsPath, myProject);
      getPhpRuntimeConfiguration().setDefaultStubsPath(defaultStubsPath);
      PhpRuntimeLibraryRootsProvider.fireRootsChanged(myProject);
    }
  }

  @NotNull
  private String getDefaultStubsPathWithMigration() {
    PhpProjectWorkspaceConfiguration.State projectConfiguration = getProjectConfiguration();
    PhpRuntimeConfiguration.State phpRuntimeConfiguration = getPhpRuntimeConfiguration();
    String oldPath = projectConfiguration.getDefaultStubsPath();
    // A non-empty workspace value is moved into the runtime state and cleared, so later calls read
    // the runtime value. For example workspace "/stubs" gives runtime "/stubs", workspace "" and
    // returns "/stubs".
    if (!oldPath.isEmpty()) {
      phpRuntimeConfiguration.setDefaultStubsPath(oldPath);
      projectConfiguration.setDefaultStubsPath("");
      return oldPath;
    }
    else {
      return phpRuntimeConfiguration.getDefaultStubsPath();
    }
  }

  public String[] getEffectiveIncludePath() {
    List<String> includePath = getIncludePath();
    if (includePath.isEmpty()) {
      return ArrayUtil.EMPTY_STRING_ARRAY;
    }
    // Relative entries are dropped: ["/usr/share/php", "vendor"] gives ["/usr/share/php"].
    return ArrayUtil.toStringArray(ContainerUtil.findAll(includePath, EFFECTIVE_INCLUDE_PATH_CONDITION));
  }

  public PhpProjectWorkspaceConfiguration.State getProjectConfiguration() {
    PhpProjectWorkspaceConfiguration projectConfiguration = ServiceManager.getService(myProject, PhpProjectWorkspaceConfiguration.class);
    PhpProjectWorkspaceConfiguration.State projectConfigurationState = projectConfiguration.getState();
    // Runs once per state: it overwrites the include path with the old configuration's SDK paths
    // and then sets the flag, so later calls skip the copy.
    if (!projectConfigurationState.isBackwardCompatibilityPerformed()) {
      // Need include paths from old configuration.
      PhpProjectConfigurationOld.State oldProjectConfigurationState = PhpProjectConfigurationOld.getInstance(myProject).getState();
      projectConfigurationState.setIncludePath(oldProjectConfigurationState.getSdk().getIncludePaths());
      projectConfigurationState.setBackwardCompatibilityPerformed(true);
    }
    return projectConfiguration.getState();
  }

  @NotNull
  public PhpRuntimeConfiguration.State getPhpRuntimeConfiguration() {
    return ServiceManager.getService(myProject, PhpRuntimeConfiguration.class).getState();
  }

  public void updateServers(@NotNull List<PhpServer> servers) {
    synchronized (myLock) {
      setServers(servers);
    }
    // Listeners are notified after the lock is released.
    fireStateChanged();
  }

  public String addServer(@NotNull PhpServer server, @NotNull String name) {
    String newName = name;
    int idx = 1;
    synchronized (myLock) {
      // Lock covers both the name search and the insertion. With "Local" and "Local (1)" taken,
      // the server is added as "Local (2)" and that name is returned.
      while (findServer(newName) != null) {
        newName = name + " (" + (idx++) + ")";
      }
      server.setName(newName);
      getServers().add(server);
    }

    fireStateChanged();
    return newName;
  }

  /**
   * @return PhpServer with the specified name if such exists; null otherwise
   */
  @Nullable
  public PhpServer findServer(@Nullable String serverName) {
    if (serverName == null) {
      return null;
    }

    synchronized (myLock) {
      List<PhpServer> servers = getServers();
      for (PhpServer server : servers) {
        // Written with serverName as the receiver, so a server without a name simply does not
        // match.
        if (serverName.equals(server.getName())) {
          return server;
        }
      }
    }
    return null;
  }

  @Nullable
  public PhpServer findServer(@NotNull String host, int serverPort) {
    synchronized (myLock) {
      for (PhpServer server : getServers()) {
        // Matching is left to PhpServer's own host and port comparison.
        if (server.equals(host, serverPort)) {
          return server;
        }
      }
    }
    return null;
  }

  @NotNull
  public List<PhpServer> getServers() {
    return getWorkspaceServersConfiguration().getServers();
  }

  public void setServers(@NotNull List<PhpServer> servers) {
    getWorkspaceServersConfiguration().setServers(servers);
  }

  public boolean isSharedServer(@NotNull PhpServer server) {
    return getWorkspaceServersConfiguration().isConfigurationShared(server);
  }

  public void setSharedServer(@NotNull PhpServer server, boolean isShared) {
    getWorkspaceServersConfiguration().setConfigurationShared(server, isShared);
  }

  @NotNull
  private PhpServersWorkspaceStateComponent getWorkspaceServersConfiguration() {
    PhpServersWorkspaceStateComponent serversManager = PhpServersWorkspaceStateComponent.getInstance(myProject);
    // Makes sure the project servers manager is initialized.
    PhpProjectServersManager.getInstance(myProject);
    return serversManager;
  }

  @NotNull
  public PhpProjectSharedConfiguration.State getProjectSharedConfiguration() {
    PhpProjectSharedConfiguration projectConfiguration = ServiceManager.getService(myProject, PhpProjectSharedConfiguration.class);
    return projectConfiguration.getState();
  }

  @NotNull
  public PhpLanguageLevel getLanguageLevel() {
    return getProjectSharedConfiguration().getLanguageLevel();
  }

  public void setLanguageLevel(@NotNull PhpLanguageLevel languageLevel) {
    final PhpProjectSharedConfiguration.State configuration = getProjectSharedConfiguration();
    // Setting the same level is a no-op. A real change bumps the tracker so that values cached
    // against it are recomputed, and restarts highlighting so files are analysed again under the
    // new level.
    if (configuration.getLanguageLevel() != languageLevel) {
      configuration.setLanguageLevel(languageLevel);
      LANGUAGE_LEVEL_CHANGED_MODIFICATION_TRACKER.incModificationCount();

      DaemonCodeAnalyzer.getInstance(myProject).restart();
    }
  }

  /**
   * Static, so one counter is shared by all projects, and a level change in any project bumps it.
   */
  public static final SimpleModificationTracker LANGUAGE_LEVEL_CHANGED_MODIFICATION_TRACKER = new SimpleModificationTracker();

  public static @NotNull String getPhpCgi(final @Nullable Project project) {
    // Unlike PHP_CGI, which follows the IDE host, this follows the OS PhpOsUtil reports for the
    // given, possibly null, project.
    return PhpOsUtil.isWindows(project) ? "php-cgi.exe" : "php-cgi";
  }
}
