package com.jetbrains.php.config;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.Topic;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManager;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCache;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.config.servers.PhpServersWorkspaceStateComponent;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.PhpDebugUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpProjectConfigurationFacade {

  /**
   * Guards the server list so that a name check and the add that follows it run as one step;
   * addServer, updateServers and findServer all take it.
   */
  private final Object myLock = new Object();

  /**
   * Topic for global events, associated with the project.
   */
  public interface StateChangedListener {

    /**
     * Listeners subscribe on the project message bus; fireStateChanged publishes synchronously, so
     * each listener runs on the calling thread before it returns.
     */
    Topic<StateChangedListener> TOPIC = Topic.create("stateChanged", StateChangedListener.class);

    void stateChanged();
  }

  /**
   * Bare executable name for the current OS, for example "php.exe" on Windows and "php" elsewhere.
   */
  public static final @NotNull String PHP_EXECUTABLE = SystemInfo.isWindows ? "php.exe" : "php";

  public static final @NotNull String PHP_CGI = SystemInfo.isWindows ? "php-cgi.exe" : "php-cgi";

  /**
   * Only absolute entries count as effective include paths; a relative entry such as "lib" is
   * dropped and "/usr/share/php" is kept.
   */
  private static final Condition<String> EFFECTIVE_INCLUDE_PATH_CONDITION = new Condition<String>() {
    @Override
    public boolean value(String path) {
      return FileUtil.isAbsolute(path);
    }
  };

  private final @NotNull Project myProject;

  public static PhpProjectConfigurationFacade getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PhpProjectConfigurationFacade.class);
  }

  public PhpProjectConfigurationFacade(@NotNull Project project) {
    myProject = project;
  }

  /**
   * Notifies all {@link StateChangedListener} subscribers of the project.
   */
  public void fireStateChanged() {
    // The call runs outside myLock in the server methods, so listeners may call back into this
    // facade without deadlocking on the lock.
    final StateChangedListener listener = myProject.getMessageBus().syncPublisher(StateChangedListener.TOPIC);
    listener.stateChanged();
  }

  public @Nullable String getPhpHome() {
    final PhpInterpreter interpreter = getInterpreter();
    return interpreter != null ? interpreter.getHomePath() : null;
  }

  /**
   *
   * @return debug extension according to interpreter debugger id
   */
  public @Nullable PhpDebugExtension getInterpreterDebugExtension() {
    final PhpInterpreter phpInterpreter = getInterpreter();
    return phpInterpreter == null ? null : PhpDebugUtil.getDebugExtensionByDebuggerId(phpInterpreter.getDebuggerId());
  }
  /**
   * Returns the interpreter of the project or <b>null</b>.
   *
   * @return PHP interpreter
   */
  public @Nullable PhpInterpreter getInterpreter() {
    // A missing interpreter name and a name with no registered interpreter both yield null.
    final String interpreterName = getProjectConfiguration().getInterpreterName();
    if (interpreterName != null) {
      final PhpInterpretersManager interpretersManager = PhpInterpretersManager.getInstance();
      return interpretersManager.findInterpreter(interpreterName);
    }
    return null;
  }

  /**
   * Return the {@link com.jetbrains.php.config.phpInfo.PhpInfo PhpInfo instance}
   * associated with the PHP interpreter of this project
   * or <b>null</b> if there is no any PHP interpreter set for this project.
   *
   * @return PHP info instance
   */
  public @Nullable PhpInfo getPhpInfo() {
    final PhpInterpreter interpreter = getInterpreter();
    if (interpreter != null) {
      final String interpreterName = interpreter.getName();
      // The lookup goes by interpreter name, so a renamed interpreter finds no cached info and
      // this returns null.
      final PhpInfo phpInfo = PhpInterpretersPhpInfoCache.getInstance().getPhpInfo(interpreterName);
      if (phpInfo != null) {
        return phpInfo;
      }
    }
    return null;
  }

  /**
   * Returns include paths (non-filtered) set for this project.
   *
   * @return project include path
   */
  public @NotNull List<String> getIncludePath() {
    final List<String> includePath = getProjectConfiguration().getIncludePath();
    return includePath;
  }

  public void setIncludePath(@NotNull List<String> includePath) {
    // The stored paths change first, because the project library is rebuilt from them in the next
    // step.
    getProjectConfiguration().setIncludePath(includePath);

    final PhpIncludePathManager includePathManager = PhpIncludePathManager.getInstance(myProject);
    includePathManager.updateProjectLibrary(false);
  }

  /**
   * Returns filtered include paths set for this project.
   * Non-absolute paths are filtered out.
   *
   * @return effective project include path or empty array if nothing set
   */
  public String[] getEffectiveIncludePath() {
    final List<String> includePaths = getIncludePath();
    if (includePaths.isEmpty()) {
      return ArrayUtil.EMPTY_STRING_ARRAY;
    } else {
      // An empty result is possible when every entry is relative; callers then get a zero-length
      // array as with no paths.
      final List<String> filteredPaths = ContainerUtil.findAll(includePaths, EFFECTIVE_INCLUDE_PATH_CONDITION);
      return ArrayUtil.toStringArray(filteredPaths);
    }
  }

  /**
   * Returns workspace configuration of this project (calls <b>ServiceManager.getService(project)</b>).
   * This method also performs a backward compatibility procedure copying
   * include paths from the project's old configuration.
   *
   * @return project configuration
   */
  public PhpProjectWorkspaceConfiguration.State getProjectConfiguration() {
    final PhpProjectWorkspaceConfiguration projectConfiguration = ServiceManager.getService(myProject, PhpProjectWorkspaceConfiguration.class);
    final PhpProjectWorkspaceConfiguration.State projectConfigurationState = projectConfiguration.getState();
    // The one-time copy from the old configuration runs on the first read; once the flag is set,
    // later reads skip it and old include paths are never copied again.
    if (!projectConfigurationState.isBackwardCompatibilityPerformed()) {
      final PhpProjectConfigurationOld projectConfigurationOld = PhpProjectConfigurationOld.getInstance(myProject);
      final PhpProjectConfigurationOld.State oldProjectConfigurationState = projectConfigurationOld.getState();

      // This overwrites any include path already in the new state with the old SDK paths.
      projectConfigurationState.setIncludePath(oldProjectConfigurationState.getSdk().getIncludePaths());
      projectConfigurationState.setBackwardCompatibilityPerformed(true);
    }
    return projectConfiguration.getState();
  }

  /**
   * Replaces all current servers set for this project with the new ones.
   *
   * @param servers new servers
   */
  public void updateServers(@NotNull final List<PhpServer> servers) {
    // The lock is released before notifying, so listeners never run while holding it.
    synchronized (myLock) {
      setServers(servers);
    }

    fireStateChanged();
  }

  /**
   * Adds a new server to the project.
   * If server with the same name is already presented the new unique name will be generated.
   *
   * @param server new server
   * @param proposedName server name
   * @return the proposed name if no server found with the same name or proposed name with an index
   */
  public String addServer(@NotNull final PhpServer server, @NotNull String proposedName) {
    String name = proposedName;
    int index = 1;

    synchronized (myLock) {
      // Suffixes count up from 1: if "Local" and "Local (1)" exist, the new server becomes "Local
      // (2)". The check and the add share the lock so two callers cannot pick the same name.
      while (findServer(name) != null) {
        // The suffix is always appended to proposedName, not to the previous try, so names never
        // nest as "Local (1) (2)".
        name = proposedName + " (" + index++ + ")";
      }
      server.setName(name);
      getServers().add(server);
    }

    fireStateChanged();
    return name;
  }

  /**
   * Finds server with name <b>name</b>.
   * If there is no such then <b>null</b> will be returned.
   *
   * @return server with name <b>name</b> or <b>null</b> if such doesn't exist
   */
  public @Nullable PhpServer findServer(@Nullable String name) {
    if (name == null) return null;

    synchronized (myLock) {
      // This is the live list from the workspace component, not a copy; reading it under the lock
      // keeps the scan from overlapping adds made here.
      final List<PhpServer> servers = getServers();
      for (PhpServer server : servers) {
        final String serverName = server.getName();
        if (name.equals(serverName)) {
          return server;
        }
      }
      return null;
    }
  }

  /**
   * Finds server with host <b>host</b> and port <b>port</b>.
   * If there is no such then <b>null</b> will be returned.
   *
   * @return server with host <b>host</b> and port <b>port</b> or <b>null</b> if such doesn't exist
   */
  public @Nullable PhpServer findServer(@NotNull String host, int port) {
    synchronized (myLock) {
      final List<PhpServer> servers = getServers();
      for (PhpServer server : servers) {
        // Matching is by PhpServer.equals(host, port), so the first server in list order wins when
        // several match.
        if (server.equals(host, port)) {
          return server;
        }
      }
      return null;
    }
  }

  /**
   * Returns set of servers set by user for this project.
   *
   * @return servers
   */
  public @NotNull List<PhpServer> getServers() {
    final List<PhpServer> servers = getWorkspaceServersConfiguration().getServers();
    return servers;
  }

  public void setServers(@NotNull List<PhpServer> servers) {
    getWorkspaceServersConfiguration().setServers(servers);
  }

  private @NotNull PhpServersWorkspaceStateComponent getWorkspaceServersConfiguration() {
    final PhpServersWorkspaceStateComponent service = ServiceManager.getService(myProject, PhpServersWorkspaceStateComponent.class);
    return service;
  }

  private @NotNull PhpProjectSharedConfiguration.State getProjectSharedConfiguration() {
    final PhpProjectSharedConfiguration projectConfiguration = ServiceManager.getService(myProject, PhpProjectSharedConfiguration.class);
    final PhpProjectSharedConfiguration.State state = projectConfiguration.getState();
    return state;
  }

  /**
   * Returns language level selected for this project (<b>PhpLanguageLevel.PHP##</b>).
   *
   * @return language level of this project
   */
  public @NotNull PhpLanguageLevel getLanguageLevel() {
    final PhpLanguageLevel languageLevel = getProjectSharedConfiguration().getLanguageLevel();
    return languageLevel;
  }

  public void setLanguageLevel(@NotNull PhpLanguageLevel level) {
    final PhpProjectSharedConfiguration.State state = getProjectSharedConfiguration();
    // Restarting the analyzer is costly, so it is skipped when the level does not change; a new
    // level requires re-highlighting all open files.
    if (state.getLanguageLevel() != level) {
      state.setLanguageLevel(level);
      final DaemonCodeAnalyzer codeAnalyzer = DaemonCodeAnalyzer.getInstance(myProject);
      codeAnalyzer.restart();
    }
  }
}
