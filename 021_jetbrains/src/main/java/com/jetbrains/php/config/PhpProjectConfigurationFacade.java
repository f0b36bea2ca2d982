/*
 * Acts as a per-project service that gives one entry point to PHP settings spread over several
 * state components. The workspace configuration holds the interpreter name and include path, the
 * servers workspace component holds the server list, and the shared configuration holds the
 * language level. Reads of the workspace configuration go through getProjectConfiguration, which
 * on first use copies include paths from the older configuration and marks that step done. Server
 * list changes and lookups synchronize on myLock and, when they modify the list, publish
 * stateChanged on the project message bus afterwards. Changing the language level restarts code
 * analysis, but only when the value actually changes.
 */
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
   * Subscribers register on TOPIC through the project message bus. fireStateChanged calls them
   * synchronously on the publishing thread.
   */
  public interface StateChangedListener {
    public static final Topic<StateChangedListener> TOPIC = Topic.create("stateChanged", StateChangedListener.class);

    void stateChanged();
  }

  /**
   * The OS check runs once at class load, giving "php.exe" on Windows and "php" elsewhere.
   */
  public static final String PHP_EXECUTABLE = SystemInfo.isWindows ? "php.exe" : "php";
  public static final String PHP_CGI = SystemInfo.isWindows ? "php-cgi.exe" : "php-cgi";

  /**
   * Keeps only absolute include paths. getEffectiveIncludePath uses it to drop relative entries.
   */
  private static final Condition<String> EFFECTIVE_INCLUDE_PATH_CONDITION = new Condition<String>() {

	public boolean value(String path) {
      return FileUtil.isAbsoluteFilePath(path);
    }
  };

  private final Project myProject;
  /**
   * Serializes reads and writes of the server list in updateServers, addServer and both findServer
   * overloads.
   */
  private final Object myLock;

  public static PhpProjectConfigurationFacade getInstance(@NotNull final Project project) {
    return ServiceManager.getService(project, PhpProjectConfigurationFacade.class);
  }

  public PhpProjectConfigurationFacade(@NotNull final Project project) {
    myLock = new Object();
    myProject = project;
  }

  /**
   * syncPublisher delivers the event to each subscriber before this method returns.
   */
  public void fireStateChanged() {
    myProject.getMessageBus().syncPublisher(StateChangedListener.TOPIC).stateChanged();
  }

  @Nullable
  public String getPhpHome() {
    final PhpInterpreter interpreter = getInterpreter();
    return interpreter != null ? interpreter.getHome() : null;
  }

  @Nullable
  public PhpDebugExtension getInterpreterDebugExtension() {
    final PhpInterpreter interpreter = getInterpreter();
    if (interpreter == null) {
      return null;
    }

    return PhpDebugUtil.getDebugExtensionByDebuggerId(interpreter.getDebuggerId());
  }

  @Nullable
  public PhpInterpreter getInterpreter() {
    // Only the interpreter name is stored, so the interpreter is looked up by name through
    // PhpInterpretersManager on every call. The result is null when no name is set.
    final String interpreterName = getProjectConfiguration().getInterpreterName();

    if (interpreterName != null) {
      return PhpInterpretersManager.getInstance().findInterpreter(interpreterName);
    }
    return null;
  }

  @Nullable
  public PhpInfo getPhpInfo() {
    final PhpInterpreter interpreter = getInterpreter();
    if (interpreter != null) {
      final String interpreterName = interpreter.getName();
      // The phpinfo data comes from a cache keyed by interpreter name. The method returns null
      // when no interpreter is configured or nothing is cached for it.
      final PhpInfo phpInfo = PhpInterpretersPhpInfoCache.getInstance().getPhpInfo(interpreterName);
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

  public void setIncludePath(@NotNull final List<String> includePath) {
    getProjectConfiguration().setIncludePath(includePath);
    // After the stored list changes, the project library built from the include path is refreshed
    // so it reflects the new entries.
    PhpIncludePathManager.getInstance(myProject).updateProjectLibrary(false);
  }

  public String[] getEffectiveIncludePath() {
    final List<String> includePath = getIncludePath();

    if (includePath.isEmpty()) {
      return ArrayUtil.EMPTY_STRING_ARRAY;
    }

    // Relative entries are filtered out. For example, on Unix ["/usr/share/php", "lib"] yields
    // ["/usr/share/php"].
    return ArrayUtil.toStringArray(ContainerUtil.findAll(includePath, EFFECTIVE_INCLUDE_PATH_CONDITION));
  }

  public PhpProjectWorkspaceConfiguration.State getProjectConfiguration() {
    final PhpProjectWorkspaceConfiguration projectConfiguration = ServiceManager.getService(myProject, PhpProjectWorkspaceConfiguration.class);
    final PhpProjectWorkspaceConfiguration.State projectConfigurationState = projectConfiguration.getState();

    // This one-time migration copies the include paths from the older configuration's SDK. It then
    // sets the flag, so later calls skip this branch and keep any paths set since.
    if (!projectConfigurationState.isBackwardCompatibilityPerformed()) {
      final PhpProjectConfigurationOld.State oldProjectConfigurationState = PhpProjectConfigurationOld.getInstance(myProject).getState();
      projectConfigurationState.setIncludePath(oldProjectConfigurationState.getSdk().getIncludePaths());

      projectConfigurationState.setBackwardCompatibilityPerformed(true);
    }

    return projectConfiguration.getState();
  }

  public void updateServers(@NotNull final List<PhpServer> servers) {
    // The whole list is replaced under the lock. The event fires after the lock is released, so
    // listeners run without holding it.
    synchronized (myLock) {
      getWorkspaceServersConfiguration().setServers(servers);
    }

    fireStateChanged();
  }

  /**
   * Finds a free name by appending a counter. With "local" and "local (1)" already taken, the name
   * becomes "local (2)". The chosen name is written into the server and returned.
   */
  public String addServer(@NotNull final PhpServer server, @NotNull final String name) {
    int i = 1;
    String serverName = name;

    synchronized (myLock) {
      while (true) {
        // findServer takes myLock again, which is allowed because Java monitors are reentrant.
        if (findServer(serverName) == null) {
          break;
        }
        serverName = name + " (" + (i++) + ")";
      }

      server.setName(serverName);
      // The server is appended directly to the list held by the servers state component.
      getWorkspaceServersConfiguration().getServers().add(server);
    }

    fireStateChanged();
    return serverName;
  }

  @Nullable
  public PhpServer findServer(@Nullable final String serverName) {
    // A null name matches nothing.
    if (serverName == null) {
      return null;
    }
    synchronized (myLock) {
      final List<PhpServer> servers = getWorkspaceServersConfiguration().getServers();

      for (PhpServer server : servers) {
        if (serverName.equals(server.getName())) {
          return server;
        }
      }
      return null;
    }
  }

  @Nullable
  public PhpServer findServer(@NotNull final String host, final int serverPort) {
    synchronized (myLock) {
      final List<PhpServer> servers = getWorkspaceServersConfiguration().getServers();

      for (PhpServer server : servers) {
        // Matching is delegated to PhpServer.equals(host, port), and the first match in list order
        // is returned.
        if (server.equals(host, serverPort)) {
          return server;
        }
      }
      return null;
    }
  }

  @NotNull
  public List<PhpServer> getServers() {
    // This read does not synchronize on myLock, unlike the other server methods.
    return getWorkspaceServersConfiguration().getServers();
  }

  @NotNull
  private PhpServersWorkspaceStateComponent.State getWorkspaceServersConfiguration() {
    return ServiceManager.getService(myProject, PhpServersWorkspaceStateComponent.class).getState();
  }

  @NotNull
  private PhpProjectSharedConfiguration.State getProjectSharedConfiguration() {
    final PhpProjectSharedConfiguration projectConfiguration = ServiceManager.getService(myProject, PhpProjectSharedConfiguration.class);
    return projectConfiguration.getState();
  }

  @NotNull
  public PhpLanguageLevel getLanguageLevel() {
    return getProjectSharedConfiguration().getLanguageLevel();
  }

  public void setLanguageLevel(@NotNull final PhpLanguageLevel languageLevel) {
    final PhpProjectSharedConfiguration.State configuration = getProjectSharedConfiguration();
    // Enum constants compare by identity. Setting the same level leaves analysis untouched, while
    // a different one triggers a DaemonCodeAnalyzer restart so highlighting reflects the new
    // level.
    if (configuration.getLanguageLevel() != languageLevel) {
      configuration.setLanguageLevel(languageLevel);
      DaemonCodeAnalyzer.getInstance(myProject).restart();
    }
  }
}
