/*
 * Binds an incoming external debugger connection to one of the projects currently listening for
 * such connections, then passes it to the subclass through handleConnection. Once the connection
 * reports CONNECTED, it is initialized and then asked to evaluate PHP expressions in a fixed
 * chain: first whether $_SERVER['PHP_IDE_CONFIG'] is set, then whether SERVER_NAME is set. The
 * answers are gathered into one of three bind contexts, and each context type leads to its own
 * bindToProject overload. That overload picks a project, either by matching configured servers or
 * by asking the user in a dialog, while holding a lock shared by every handler. In each outcome
 * the handler removes itself as listener: a chosen project goes to handleConnection, and
 * otherwise, or on any evaluation error, the connection is detached.
 */
package com.jetbrains.php.debug.connection;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.HashMap;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.listener.PhpDebugExternalConnectionsAccepter;
import com.jetbrains.php.debug.ui.PhpDebugFileChooserDialog;
import com.jetbrains.php.debug.ui.PhpDebugProjectChooserDialog;
import com.jetbrains.php.debug.ui.PhpIncomingLocalConnectionDialog;
import com.jetbrains.php.lang.PhpCodeGenerationUtil;
import com.jetbrains.php.ui.PhpUiUtil;
import com.jetbrains.php.util.PhpStringUtil;
import com.jetbrains.php.util.QueryString;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpDebugExternalConnectionHandler<C extends PhpDebugConnection> implements ConnectionListener<C>, Disposable {
  /**
   * Static, so it is shared by every handler instance of every subclass: only one incoming
   * connection at a time runs project selection, including its modal dialogs, and any other
   * connection waits for it.
   */
  private final static Object ourLock = new Object();

  /**
   * Connection this handler listens to; the constructor registers the handler on it, and each
   * terminal path below removes it again.
   */
  @NotNull private final C myConnection;
  /**
   * Source of the connection listeners whose started state decides which projects count as
   * listening.
   */
  private final PhpDebugServer<C> myDebugServer;

  /**
   * Used to look up the debugger's display name for dialogs and error titles, and stored in any
   * PhpServer built by resolveInitial.
   */
  @NotNull
  protected abstract String getDebuggerId();

  protected PhpDebugExternalConnectionHandler(@NotNull C connection, @NotNull PhpDebugServer<C> debugServer) {
    myConnection = connection;
    myDebugServer = debugServer;

    // This registration is what makes statusChanged run for this connection.
    myConnection.addListener(this);

  }

  @Override
  public void dispose() {
  }

  @Override
  public final void statusChanged(@NotNull C connection, @NotNull ConnectionStatus status) {
    switch (status) {
      case CONNECTED:
        // The anonymous callback sends each kind of context to the bindToProject overload with the
        // same parameter type.
        onConnect(new BindCallback() {

          @Override
          public void initialized(@NotNull WebServerBindContext bindContext) {
            bindToProject(bindContext);
          }

          @Override
          public void initialized(@NotNull SimpleBindContext bindContext) {
            bindToProject(bindContext);
          }

          @Override
          public void initialized(@NotNull EnvBindContext bindContext) {
            bindToProject(bindContext);
          }

          @Override
          public void errorOccurred(@NotNull String errorTitle, @NotNull String errorMessage) {
            List<Project> listeningProjects = getListeningProjects();
            // The warning is attached to the first listening project, or to no project when none
            // is listening.
            PhpDebugUtil.showWarningNotification(listeningProjects.size() > 0 ? listeningProjects.get(0) : null, errorTitle, errorMessage);

            // On any failure during probing the handler unregisters and detaches, so the
            // connection is not left half-bound.
            myConnection.removeListener(PhpDebugExternalConnectionHandler.this);
            myConnection.startDetach();
          }
        });
        break;
      case DISCONNECTED:
        myConnection.removeListener(this);
        myConnection.startDetach();
        break;
    }
  }

  /**
   * Evaluation must not start before initialization completes, so the probe chain begins only from
   * the initialized callback; an init failure goes straight to the bind callback's error path.
   */
  private void onConnect(@NotNull final BindCallback bindCallback) {
    getConnection().initializeConnection(new PhpDebugProcess.InitializeCallback() {
      @Override
      public void initialized() {
        isIssetEnvConfig(bindCallback);
      }

      @Override
      public void errorOccurred(@NotNull String errorTitle, @NotNull String errorMessage) {
        bindCallback.errorOccurred(errorTitle, errorMessage);
      }
    });
  }

  /**
   * Chooses by how many listening projects have a server configured for this name and port. With
   * none, resolveInitial asks the user and may build a new server; with exactly one, that project
   * is taken without asking; with several, resolveExisted lets the user pick among them. For
   * example, with two listening projects where only one has a server for localhost:80, that
   * project is bound silently. When no project is listening, nothing is selected and the
   * connection is detached.
   */
  private void bindToProject(@NotNull WebServerBindContext bindContext) {
    final String remoteFilePath = bindContext.getRemoteFilePath();
    final String serverName = bindContext.getServerName();
    final String requestUri = bindContext.getRequestUri();
    final int serverPort = bindContext.getServerPort();

    Project selectedProject = null;
    PhpServer selectedServer = null;

    synchronized (ourLock) {
      List<Project> listeningProjects = getListeningProjects();
      // Copied into an array so the dialog runnable below can capture it as a final value.
      final Project[] openProjects = listeningProjects.toArray(new Project[listeningProjects.size()]);

      if (openProjects.length != 0) {
        final Map<Project, PhpServer> matching = new HashMap<Project, PhpServer>();

        for (final Project project : openProjects) {
          final PhpServer server = PhpProjectConfigurationFacade.getInstance(project).findServer(serverName, serverPort);

          if (server != null) {
            matching.put(project, server);
          }
        }

        if (matching.size() == 0) {
          final Ref<Pair<Project, PhpServer>> resolveRef = new Ref<Pair<Project, PhpServer>>();

          // invokeAndWaitIfNeeded runs the dialog on the event dispatch thread and blocks this
          // thread until it returns, which satisfies resolveInitial's dispatch-thread assertion;
          // ourLock stays held for the whole dialog.
          UIUtil.invokeAndWaitIfNeeded(new Runnable() {
            @Override
            public void run() {
              resolveRef.set(resolveInitial(openProjects, remoteFilePath, requestUri, serverName, serverPort));
            }
          });

          final Pair<Project, PhpServer> resolve = resolveRef.get();

          if (resolve != null) {
            // The server chosen or built in the dialog is registered in that project's
            // configuration under the incoming server name before the connection is handed over.
            PhpProjectConfigurationFacade.getInstance(resolve.getFirst()).addServer(resolve.getSecond(), serverName);

            selectedProject = resolve.getFirst();
            selectedServer = resolve.getSecond();
          }
        }
        else if (matching.size() == 1) {
          // The map holds exactly one entry here, so its first key is the only project.
          final Iterator<Project> iterator = matching.keySet().iterator();
          final Project project = iterator.next();
          final PhpServer phpServer = matching.get(project);

          selectedProject = project;
          selectedServer = phpServer;
        }
        else {
          final Ref<Pair<Project, PhpServer>> resolveRef = new Ref<Pair<Project, PhpServer>>();

          UIUtil.invokeAndWaitIfNeeded(new Runnable() {
            @Override
            public void run() {
              resolveRef.set(resolveExisted(matching, remoteFilePath, requestUri, serverName, serverPort));
            }
          });

          final Pair<Project, PhpServer> resolve = resolveRef.get();

          if (resolve != null) {
            selectedProject = resolve.getFirst();
            selectedServer = resolve.getSecond();
          }
        }
      }
    }

    // Unregistering happens after selection and outside the lock, on every path.
    myConnection.removeListener(this);

    if (selectedProject != null) {
      // selectedProject and selectedServer are assigned together in each branch, and the server's
      // configured name, not the raw SERVER_NAME, is passed on.
      handleConnection(myConnection, selectedProject, selectedServer.getName());
    }
    else {
      myConnection.startDetach();
    }
  }

  /**
   * Used when neither PHP_IDE_CONFIG nor SERVER_NAME is set: a single listening project is taken
   * directly, several make the user choose, and none leads to detaching.
   */
  private void bindToProject(@NotNull SimpleBindContext bindContext) {
    final String remoteFilePath = bindContext.getRemoteFilePath();

    Project selectedProject = null;

    synchronized (ourLock) {
      List<Project> listeningProjects = getListeningProjects();

      if (listeningProjects.size() == 1) {
        selectedProject = listeningProjects.get(0);
      }
      else if (listeningProjects.size() > 1) {
        selectedProject = resolveCLI(listeningProjects, remoteFilePath);
      }
    }

    myConnection.removeListener(this);

    if (selectedProject != null) {
      handleConnection(myConnection, selectedProject, null);
    }
    else {
      myConnection.startDetach();
    }
  }

  /**
   * Precondition: more than one project, checked by the assert. Returns the project picked in the
   * dialog, or null when the user cancels.
   */
  @Nullable
  private Project resolveCLI(@NotNull final List<Project> projects, @NotNull final String remoteFilePath) {
    assert projects.size() > 1;

    final Ref<Project> projectRef = new Ref<Project>();

    // Blocks the calling thread, which holds ourLock, until the dialog on the event dispatch
    // thread closes.
    UIUtil.invokeAndWaitIfNeeded(new Runnable() {
      @Override
      public void run() {
        String clientName = PhpDebugUtil.getDebuggerNameById(getDebuggerId());

        PhpIncomingLocalConnectionDialog dialog = new PhpIncomingLocalConnectionDialog(clientName, projects, remoteFilePath);
        PhpUiUtil.show(dialog);

        if (dialog.isOK()) {
          projectRef.set(dialog.getSelectedProject());
        }
        else {
          // Cancelling explicitly stores null, so the caller detaches the connection.
          projectRef.set(null);
        }
      }
    });

    Project selectedProject = projectRef.get();

    return selectedProject;
  }

  /**
   * serverName comes from PHP_IDE_CONFIG, and getEnv only gets here when it is non-blank, which
   * the assert restates. With several listening projects, the filter matches on server name alone,
   * ignoring the port. If exactly one project has such a server it is used; if zero or several do,
   * the user chooses among all listening projects, not just the matching ones. The name is passed
   * to handleConnection in every case, even when the chosen project has no server of that name.
   */
  private void bindToProject(@NotNull EnvBindContext bindContext) {
    final String serverName = bindContext.getServerName();

    assert !StringUtil.isEmptyOrSpaces(serverName);

    final String remoteFilePath = bindContext.getRemoteFilePath();

    Project selectedProject = null;

    synchronized (ourLock) {
      List<Project> listeningProjects = getListeningProjects();

      if (listeningProjects.size() == 1) {
        selectedProject = listeningProjects.get(0);
      }
      else if (listeningProjects.size() > 1) {
        List<Project> matchingProjects = ContainerUtil.filter(listeningProjects, new Condition<Project>() {
          @Override
          public boolean value(Project project) {
            return PhpProjectConfigurationFacade.getInstance(project).findServer(serverName) != null;
          }
        });

        if (matchingProjects.size() == 1) {
          selectedProject = matchingProjects.get(0);
        }
        else {
          selectedProject = resolveCLI(listeningProjects, remoteFilePath);
        }
      }
    }

    myConnection.removeListener(this);

    if (selectedProject != null) {
      handleConnection(myConnection, selectedProject, serverName);
    }
    else {
      myConnection.startDetach();
    }
  }

  /**
   * Builds a new list on each call from the debug server's connection listeners that report
   * isStarted, in the order the server returns them.
   */
  @NotNull
  private List<Project> getListeningProjects() {
    List<Project> projects = new ArrayList<Project>();
    List<PhpDebugExternalConnectionsAccepter> connectionListeners = myDebugServer.getConnectionListeners();

    for (PhpDebugExternalConnectionsAccepter connectionListener : connectionListeners) {
      if (connectionListener.isStarted()) {
        projects.add(connectionListener.getProject());
      }
    }

    return projects;
  }

  /**
   * First probe: a set PHP_IDE_CONFIG takes precedence over SERVER_NAME and leads to an
   * EnvBindContext; otherwise the second probe runs. An evaluation failure reports an error, and
   * the bind callback then detaches.
   */
  private void isIssetEnvConfig(@NotNull final BindCallback bindCallback) {
    // Builds the isset expression text that is evaluated inside the debugged PHP process.
    final String issetPhpIdeConfig = PhpCodeGenerationUtil.generateIssetExpression("$_SERVER['PHP_IDE_CONFIG']");

    getConnection().evalBoolean(issetPhpIdeConfig, "UTF-8", new PhpDebugProcess.BooleanEvaluateCallback() {
      @Override
      public void evaluated(boolean result) {
        if (result) {
          getEnvContext(bindCallback);
        }
        else {
          isIssetServerName(bindCallback);
        }
      }

      @Override
      public void errorOccurred() {
        bindCallback.errorOccurred(PhpBundle.message("debug.error.title.cannot.accept.external.0.connection",
                                                     PhpDebugUtil.getDebuggerNameById(getDebuggerId())),
                                   PhpBundle.message("debug.error.cannot.evaluate.expression0", issetPhpIdeConfig));
      }
    });
  }

  /**
   * Second probe: a set SERVER_NAME leads to the web-server chain (name, port, request URI);
   * otherwise a SimpleBindContext is built with no further evaluation.
   */
  private void isIssetServerName(@NotNull final BindCallback bindCallback) {
    final String issetServerName = PhpCodeGenerationUtil.generateIssetExpression("$_SERVER['SERVER_NAME']");

    getConnection().evalBoolean(issetServerName, "UTF-8", new PhpDebugProcess.BooleanEvaluateCallback() {
      @Override
      public void evaluated(boolean result) {
        if (result) {
          getWebServerContext(bindCallback);
        }
        else {
          getSimpleContext(bindCallback);
        }
      }

      @Override
      public void errorOccurred() {
        bindCallback.errorOccurred(PhpBundle.message("debug.error.title.cannot.accept.external.0.connection",
                                                     PhpDebugUtil.getDebuggerNameById(getDebuggerId())),
                                   PhpBundle.message("debug.error.cannot.evaluate.expression0", issetServerName));
      }
    });
  }

  private void getEnvContext(@NotNull final BindCallback bindCallback) {
    final EnvBindContext envBindContext = new EnvBindContext();

    // The remote path is taken from the connection's current file path through
    // PhpPathMapper.extractPath; the simple and web-server contexts fill it the same way.
    envBindContext.setRemoteFilePath(PhpPathMapper.extractPath(getConnection().getFilePath()));

    getEnv(bindCallback, envBindContext);
  }

  private void getEnv(@NotNull final BindCallback bindCallback, @NotNull final EnvBindContext bindContext) {
    getConnection().evalString("$_SERVER['PHP_IDE_CONFIG']", "UTF-8", new PhpDebugProcess.StringEvaluateCallback() {
      @Override
      public void evaluated(@NotNull String phpIdeConfig) {
        // PHP_IDE_CONFIG is read as a query string and only its serverName parameter is used; for
        // example "serverName=app.local&x=1" yields "app.local".
        QueryString qs = QueryString.parse(phpIdeConfig);
        String serverName = qs.getParameterValue("serverName");

        // A missing or blank serverName counts as a parse failure: the error is reported and the
        // connection is detached rather than bound.
        if (StringUtil.isEmptyOrSpaces(serverName)) {
          bindCallback.errorOccurred(PhpBundle.message("debug.error.title.cannot.accept.external.0.connection",
                                                       PhpDebugUtil.getDebuggerNameById(getDebuggerId())),
                                     PhpBundle.message("validation.cannot.parse.value.of.0", "$_SERVER['PHP_IDE_CONFIG']"));
        }
        else {
          bindContext.setServerName(serverName);
          bindCallback.initialized(bindContext);
        }
      }

      @Override
      public void errorOccurred() {
        bindCallback.errorOccurred(PhpBundle.message("debug.error.title.cannot.accept.external.0.connection",
                                                     PhpDebugUtil.getDebuggerNameById(getDebuggerId())),
                                   PhpBundle.message("debug.error.cannot.evaluate.expression0", "$_SERVER['PHP_IDE_CONFIG']"));
      }
    });
  }

  private void getSimpleContext(@NotNull final BindCallback bindCallback) {
    final SimpleBindContext simpleBindContext = new SimpleBindContext();

    simpleBindContext.setRemoteFilePath(PhpPathMapper.extractPath(getConnection().getFilePath()));

    bindCallback.initialized(simpleBindContext);
  }

  private void getWebServerContext(@NotNull final BindCallback bindCallback) {
    final WebServerBindContext webServerBindContext = new WebServerBindContext();

    webServerBindContext.setRemoteFilePath(PhpPathMapper.extractPath(getConnection().getFilePath()));

    getServerName(bindCallback, webServerBindContext);
  }

  /**
   * Start of a strictly sequential chain: name, then port, then request URI, then initialized.
   * Each step starts only from the previous step's success callback, and any failure ends the
   * chain through the error path.
   */
  private void getServerName(@NotNull final BindCallback bindCallback, @NotNull final WebServerBindContext bindContext) {
    getConnection().evalString("$_SERVER['SERVER_NAME']", "UTF-8", new PhpDebugProcess.StringEvaluateCallback() {
      @Override
      public void evaluated(@NotNull String result) {
        // Stored as returned, with no blank check, unlike serverName in getEnv.
        bindContext.setServerName(result);

        getServerPort(bindCallback, bindContext);
      }

      @Override
      public void errorOccurred() {
        bindCallback.errorOccurred(PhpBundle.message("debug.error.title.cannot.accept.external.0.connection",
                                                     PhpDebugUtil.getDebuggerNameById(getDebuggerId())),
                                   PhpBundle.message("debug.error.cannot.evaluate.expression0", "$_SERVER['SERVER_NAME']"));
      }
    });
  }

  private void getServerPort(@NotNull final BindCallback bindCallback, @NotNull final WebServerBindContext bindContext) {
    getConnection().evalString("$_SERVER['SERVER_PORT']", "UTF-8", new PhpDebugProcess.StringEvaluateCallback() {
      @Override
      public void evaluated(@NotNull String result) {
        int serverPort;

        try {
          // The port text must parse as an int, so "8080" becomes 8080. Text such as "" or "abc"
          // calls this callback's own errorOccurred, which reports a SERVER_PORT evaluation error,
          // and the return stops the chain.
          serverPort = Integer.parseInt(result);
        }

        catch (NumberFormatException e) {
          errorOccurred();

          return;
        }

        bindContext.setServerPort(serverPort);

        getRequestUri(bindCallback, bindContext);
      }

      @Override
      public void errorOccurred() {
        bindCallback.errorOccurred(PhpBundle.message("debug.error.title.cannot.accept.external.0.connection",
                                                     PhpDebugUtil.getDebuggerNameById(getDebuggerId())),
                                   PhpBundle.message("debug.error.cannot.evaluate.expression0", "$_SERVER['SERVER_PORT']"));
      }
    });
  }

  private void getRequestUri(@NotNull final BindCallback bindCallback, @NotNull final WebServerBindContext bindContext) {
    getConnection().evalString("$_SERVER['REQUEST_URI']", "UTF-8", new PhpDebugProcess.StringEvaluateCallback() {
      @Override
      public void evaluated(@NotNull String result) {
        bindContext.setRequestUri(result);

        // bindContext has the static type WebServerBindContext here, so the web-server overload of
        // initialized is chosen.
        bindCallback.initialized(bindContext);
      }

      @Override
      public void errorOccurred() {
        bindCallback.errorOccurred(PhpBundle.message("debug.error.title.cannot.accept.external.0.connection",
                                                     PhpDebugUtil.getDebuggerNameById(getDebuggerId())),
                                   PhpBundle.message("debug.error.cannot.evaluate.expression0", "$_SERVER['REQUEST_URI']"));
      }
    });
  }

  // Called once the connection has been bound to a project; serverName is null for plain CLI connections
  protected abstract void handleConnection(@NotNull C connection, @NotNull Project project, @Nullable String serverName);

  /**
   * Must run on the event dispatch thread, as asserted. The dialog offers only projects that
   * already have a matching server, and the result pairs the chosen project with its server from
   * the map; cancelling returns null.
   */
  @Nullable
  private Pair<Project, PhpServer> resolveExisted(@NotNull final Map<Project, PhpServer> matching,
                                                  @NotNull final String remoteFilePath,
                                                  @NotNull final String requestUri,
                                                  @NotNull final String serverName,
                                                  final int serverPort) {
    String clientName = PhpDebugUtil.getDebuggerNameById(getDebuggerId());

    ApplicationManager.getApplication().assertIsDispatchThread();

    PhpDebugProjectChooserDialog dialog = new PhpDebugProjectChooserDialog(clientName, matching, remoteFilePath, serverName, serverPort,
                                                                           requestUri);
    PhpUiUtil.show(dialog);

    if (dialog.isOK()) {
      Project selectedProject = dialog.getSelectedProject();

      return new Pair<Project, PhpServer>(selectedProject, matching.get(selectedProject));
    }

    return null;
  }

  /**
   * Leaves out projects whose debug configuration ignores connections through unregistered
   * servers. If every project does, it returns null without showing a dialog, and the caller
   * detaches. It must run on the event dispatch thread.
   */
  @Nullable
  private Pair<Project, PhpServer> resolveInitial(@NotNull final Project[] openProjects,
                                                  @NotNull final String remoteFilePath,
                                                  @NotNull final String requestUri,
                                                  @NotNull final String serverName,
                                                  final int serverPort) {
    String clientName = PhpDebugUtil.getDebuggerNameById(getDebuggerId());

    ApplicationManager.getApplication().assertIsDispatchThread();

    List<Project> projects = new ArrayList<Project>();

    for (Project project : openProjects) {
      if (!PhpProjectDebugConfiguration.getInstance(project).getState().isIgnoreConnectionsThroughUnregisteredServers()) {
        projects.add(project);
      }
    }

    if (projects.size() == 0) {
      return null;
    }

    PhpDebugFileChooserDialog dialog =
      new PhpDebugFileChooserDialog(clientName, ArrayUtil.toObjectArray(projects, Project.class), remoteFilePath, serverName, serverPort,
                                    requestUri);
    PhpUiUtil.show(dialog);

    if (dialog.isOK()) {
      Project selectedProject = dialog.getSelectedProject();
      VirtualFile selectedFile = dialog.getSelectedFile();

      // With no file selected, a server with no path mappings is built, and its last argument is
      // true.
      if (selectedFile == null) {
        return new Pair<Project, PhpServer>(selectedProject, new PhpServer(serverName, serverName, serverPort, getDebuggerId(), true));
      }

      String localPath = selectedFile.getPath();
      // With a file selected, the server's mapping is derived from the local and remote paths of
      // that file.
      PhpServer server = createServerBySelectedFile(localPath, remoteFilePath, serverName, serverPort, getDebuggerId());

      return Pair.create(selectedProject, server);
    }

    return null;
  }

  @Nullable
  protected static PhpServer createServerBySelectedFile(@NotNull String localFilePath,
                                                        @NotNull String remoteFilePath,
                                                        @NotNull String serverName,
                                                        int serverPort,
                                                        @NotNull String debuggerId) {
    String[] localCanonicalFilePath = PhpPathMapper.getPath(localFilePath);
    String[] remoteCanonicalFilePath = PhpPathMapper.getPath(remoteFilePath);

    if (PhpStringUtil.isEquals(localCanonicalFilePath, remoteCanonicalFilePath, false)) {
      return new PhpServer(serverName, serverName, serverPort, debuggerId, false);
    }

    String parentLocalPath = PathUtil.getParentPath(localFilePath);
    String parentRemotePath = PathUtil.getParentPath(remoteFilePath);
    List<PhpServer.Mapping> mappings = Collections.singletonList(new PhpServer.Mapping(parentLocalPath, parentRemotePath));

    return new PhpServer(serverName, serverName, serverPort, debuggerId, mappings, true);
  }

  @NotNull
  public C getConnection() {
    return myConnection;
  }

  /**
   * One initialized overload per context type. Because WebServerBindContext and EnvBindContext
   * extend SimpleBindContext, the overload is chosen by the argument's declared type at the call
   * site.
   */
  protected abstract static class BindCallback {

    public abstract void initialized(@NotNull WebServerBindContext bindContext);

    public abstract void initialized(@NotNull EnvBindContext bindContext);

    public abstract void initialized(@NotNull SimpleBindContext bindContext);

    public abstract void errorOccurred(@NotNull String title, @NotNull String message);
  }

  /**
   * Inherits the remote path from SimpleBindContext. Name, port and URI stay unset (null, null and
   * 0) until getServerName, getServerPort and getRequestUri fill them in order; initialized is
   * called only after all three.
   */
  protected static class WebServerBindContext extends SimpleBindContext {
    private String myServerName;
    private int myServerPort;
    private String myRequestUri;

    @NotNull
    public String getServerName() {
      return myServerName;
    }

    public void setServerName(@NotNull String serverName) {
      myServerName = serverName;
    }

    public int getServerPort() {
      return myServerPort;
    }

    public void setServerPort(int serverPort) {
      myServerPort = serverPort;
    }

    @NotNull
    public String getRequestUri() {
      return myRequestUri;
    }

    public void setRequestUri(@NotNull String requestUri) {
      myRequestUri = requestUri;
    }
  }

  /**
   * Holds the serverName parsed from PHP_IDE_CONFIG, set by getEnv before initialized is called.
   */
  protected static class EnvBindContext extends SimpleBindContext {
    private String myServerName;

    @NotNull
    public String getServerName() {
      return myServerName;
    }

    public void setServerName(@NotNull String serverName) {
      myServerName = serverName;
    }
  }

  /**
   * Carries only the remote file path; the getter is annotated NotNull, but the field is null
   * until setRemoteFilePath runs, which every builder here does first.
   */
  protected static class SimpleBindContext {

    private String myRemoteFilePath;

    @NotNull
    public String getRemoteFilePath() {
      return myRemoteFilePath;
    }

    public void setRemoteFilePath(@NotNull String remoteFilePath) {
      myRemoteFilePath = remoteFilePath;
    }
  }
}
