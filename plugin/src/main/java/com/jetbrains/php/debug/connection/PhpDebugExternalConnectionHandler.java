/*
 * Handles a debugger connection that arrives from outside the IDE. When the connection reports
 * CONNECTED, the handler initializes the session. It then probes the remote PHP process by
 * evaluating $_SERVER entries one after another, and the answers decide how to identify the
 * target: an environment server name, a web server name/port/URI, or only a file path. The probe
 * chain is asynchronous: each evaluation callback either starts the next step or reports an error,
 * and it ends in one BindCallback call. Binding then picks a listening project, asking the user
 * through dialogs when the choice is ambiguous, and hands the connection to the subclass or
 * detaches it. A static lock serializes project selection across all handlers.
 */
package com.jetbrains.php.debug.connection;

import com.intellij.notification.NotificationListener;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpDeploymentAwareUtil;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.servers.PhpPathMappingsConverter;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.PhpSshConnection;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.ui.PhpDebugMappingsChooserDialog;
import com.jetbrains.php.debug.ui.PhpDebugProjectChooserDialog;
import com.jetbrains.php.debug.ui.PhpIncomingLocalConnectionDialog;
import com.jetbrains.php.lang.PhpCodeGenerationUtil;
import com.jetbrains.php.ui.PhpUiUtil;
import com.jetbrains.php.util.QueryString;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registers itself as a connection listener in the constructor. Every path that ends the handling
 * removes that listener again before handing the connection off or detaching it.
 */
public abstract class PhpDebugExternalConnectionHandler<C extends PhpDebugConnection> implements ConnectionListener<C>, Disposable {
  private static final Logger LOG = Logger.getInstance(PhpDebugExternalConnectionHandler.class);
  /**
   * Static, so it is shared by every handler instance. Concurrent incoming connections therefore
   * choose their projects one at a time, and dialogs opened while it is held are serialized too.
   */
  private static final Object ourLock = new Object();

  private final @NotNull C myConnection;
  private final String myDebuggerId;
  /**
   * Queried afresh at each binding attempt and on errors, so the list reflects the projects
   * listening at that moment.
   */
  private final PhpListeningProjectsProvider myProjectsProvider;

  protected PhpDebugExternalConnectionHandler(@NotNull C connection,
                                              @NotNull String debuggerId,
                                              @NotNull PhpListeningProjectsProvider projectsProvider) {
    myConnection = connection;
    myDebuggerId = debuggerId;
    myProjectsProvider = projectsProvider;
    myConnection.addListener(this);
  }

  protected @NotNull String getDebuggerId() {
    return myDebuggerId;
  }

  /**
   * Nothing is released here. The connection listener is removed on the binding, error and
   * disconnect paths instead.
   */
  @Override
  public void dispose() {
  }

  @Override
  public final void statusChanged(@NotNull C connection, @NotNull ConnectionStatus status) {
    switch (status) {
      case CONNECTED -> onConnect(new BindCallback() {
        @Override
        public void initialized(@NotNull WebServerBindContext bindContext) {
          safeInitialized(bindContext, () -> bindToProject(bindContext));
        }

        @Override
        public void initialized(@NotNull SimpleBindContext bindContext) {
          safeInitialized(bindContext, () -> bindToProject(bindContext));
        }

        @Override
        public void initialized(@NotNull EnvBindContext bindContext) {
          safeInitialized(bindContext, () -> bindToProject(bindContext));
        }

        // Shared by all three context kinds, since each extends SimpleBindContext. A connection
        // whose remote file PhpDebugUtil recognizes as a helper script is detached without binding
        // to any project; any other file goes on to the context-specific binding.
        public void safeInitialized(@NotNull SimpleBindContext bindContext, @NotNull Runnable initialize) {
          if (PhpDebugUtil.isHelperScript(bindContext.getRemoteFilePath())) {
            myConnection.removeListener(PhpDebugExternalConnectionHandler.this);
            myConnection.startDetach();
          }
          else {
            initialize.run();
          }
        }

        @Override
        public void errorOccurred(@NotNull String errorTitle, @NotNull String errorMessage) {
          // Forwards with a null notification listener, so the warning balloon carries no link
          // handling.
          errorOccurred(errorTitle, errorMessage, null);
        }

        @Override
        public void errorOccurred(@NotNull String errorTitle, @NotNull String errorMessage, @Nullable NotificationListener listener) {
          PhpDebugExternalConnectionHandler.this.onErrorOccurred(errorTitle, errorMessage, listener);
        }
      });
      case DISCONNECTED -> {
        // Removing the listener before detaching stops any further status callbacks from reaching
        // this handler.
        myConnection.removeListener(this);
        myConnection.startDetach();
      }
    }
  }

  /**
   * Any reported error ends the connection: the warning is shown, then the handler stops listening
   * and detaches. Subclasses may override this to change how errors are presented.
   */
  protected void onErrorOccurred(@NotNull String errorTitle,
                                 @NotNull String errorMessage,
                                 @Nullable NotificationListener listener) {
    List<Project> listeningProjects = myProjectsProvider.getListeningProjects();
    // The balloon goes to the first listening project, or to a null project when none are
    // listening.
    Project project = listeningProjects.size() > 0 ? listeningProjects.get(0) : null;
    PhpDebugUtil.showWarningBalloon(project, errorTitle, errorMessage, listener);
    myConnection.removeListener(this);
    myConnection.startDetach();
  }

  /**
   * The final true argument is passed through to initializeConnection. After initialization the
   * $_SERVER probe chain starts with isIssetEnvConfig. Initialization errors skip the chain and go
   * straight to the bind callback's error handler, which detaches the connection.
   */
  private void onConnect(@NotNull BindCallback bindCallback) {
    getConnection().initializeConnection(new PhpDebugProcess.InitializeCallback() {
      @Override
      public void initialized(boolean isJitMode) {
        isIssetEnvConfig(bindCallback, isJitMode);
      }

      @Override
      public void errorOccurred(@NotNull String errorTitle, @NotNull String errorMessage) {
        bindCallback.errorOccurred(errorTitle, errorMessage);
      }
    }, true);
  }

  /**
   * Used twice: to filter the candidate projects in resolveInitial, and as a last gate before
   * handleConnection for web-server contexts.
   */
  protected abstract boolean canAcceptConnection(@NotNull Project project, @NotNull String requestUri, @NotNull String remoteFilePath);

  /**
   * Chooses a project by looking up, in each listening project, a configured server that matches
   * the incoming name and port. With no match, the user may pick a project and create a server for
   * it. With exactly one match, that project is used directly. With several matches, the user
   * chooses among them. Example: three listening projects, two of which define name "example.test"
   * port 80, leads to the chooser over those two.
   */
  private void bindToProject(@NotNull WebServerBindContext bindContext) {
    String remoteFilePath = bindContext.getRemoteFilePath();
    String serverName = bindContext.getServerName();
    String requestUri = bindContext.getRequestUri();
    int serverPort = bindContext.getServerPort();

    Project selectedProject = null;
    PhpServer selectedServer = null;

    synchronized (ourLock) {
      List<Project> projects = myProjectsProvider.getListeningProjects();
      Project[] openProjects = projects.toArray(new Project[0]);

      // With no listening projects both selections stay null, and the connection is detached
      // below.
      if (openProjects.length != 0) {
        // Resolve project (and server if necessary).
        Map<Project, PhpServer> map = new HashMap<>();

        for (Project project : openProjects) {
          PhpServer server = PhpProjectConfigurationFacade.getInstance(project).findServer(serverName, serverPort);
          if (server != null) {
            map.put(project, server);
          }
        }

        if (map.size() == 0) {
          // If there are projects which doesn't have such server let find such server and ask user to select something.

          Ref<Pair<Project, PhpServer>> resolveRef = new Ref<>();
          // submitTransactionAndWait blocks this thread until the dialog code has run on the
          // dispatch thread, which resolveInitial asserts. The result comes back through the Ref,
          // and it is null when the dialog is cancelled.
          TransactionGuard.getInstance().submitTransactionAndWait(() -> resolveRef.set(resolveInitial(openProjects, remoteFilePath, requestUri, serverName, serverPort)));
          Pair<Project, PhpServer> resolve = resolveRef.get();

          if (resolve != null) {
            // XXX: maybe it is necessary to check if such server is still exists?

            PhpProjectConfigurationFacade.getInstance(resolve.getFirst()).addServer(resolve.getSecond(), serverName);
            selectedProject = resolve.getFirst();
            selectedServer = resolve.getSecond();
          }
        }
        else if (map.size() == 1) {
          // The map has exactly one entry here, so the first key and its server are the whole
          // result.
          Iterator<Project> iterator = map.keySet().iterator();
          Project project = iterator.next();
          PhpServer server = map.get(project);
          selectedProject = project;
          selectedServer = server;
        }
        else {
          // If there are several projects which has a such server let user to select something from available projects.
          Ref<Pair<Project, PhpServer>> resolveRef = new Ref<>();
          // Like the unmatched case, this blocks the thread until the user picks one of the
          // matching projects or cancels.
          TransactionGuard.getInstance().submitTransactionAndWait(() -> resolveRef.set(resolveExisted(map, remoteFilePath, requestUri, serverName, serverPort)));
          Pair<Project, PhpServer> resolve = resolveRef.get();

          if (resolve != null) {
            selectedProject = resolve.getFirst();
            selectedServer = resolve.getSecond();
          }
        }
      }
    }

    // The listener is removed before either handing off or detaching, so this handler receives no
    // further status changes.
    myConnection.removeListener(this);
    // Even a project that matched a server must still pass canAcceptConnection. selectedServer is
    // non-null whenever selectedProject is, since the two are always assigned together.
    if (selectedProject != null && canAcceptConnection(selectedProject, requestUri, remoteFilePath)) {
      handleConnection(myConnection, selectedProject, selectedServer.getName());
    }
    else {
      myConnection.startDetach();
    }
  }

  /**
   * The context has only a file path. A single listening project is taken as is, several trigger
   * the selection dialog, and none leads to detaching. No server name is passed on.
   */
  private void bindToProject(@NotNull SimpleBindContext bindContext) {
    String remoteFilePath = bindContext.getRemoteFilePath();
    Project selectedProject;

    synchronized (ourLock) {
      List<Project> projects = myProjectsProvider.getListeningProjects();
      if (projects.size() == 1) {
        selectedProject = projects.get(0);
      }
      else if (projects.size() > 1) {
        selectedProject = resolveCLI(projects, remoteFilePath);
      }
      else {
        selectedProject = null;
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
   * Shows the incoming-local-connection dialog on the dispatch thread and waits for it. It returns
   * the picked project, or null when the dialog is cancelled. Callers reach it while holding
   * ourLock and only with more than one project.
   */
  private @Nullable Project resolveCLI(@NotNull List<Project> projects, @NotNull String remoteFilePath) {
    // 1. Let select between several projects.
    assert projects.size() > 1;
    Ref<Project> projectRef = new Ref<>();
    TransactionGuard.getInstance().submitTransactionAndWait(() -> {
      String clientName = PhpDebugUtil.getDebuggerNameById(getDebuggerId());
      PhpIncomingLocalConnectionDialog dialog = new PhpIncomingLocalConnectionDialog(clientName, projects, remoteFilePath);
      PhpUiUtil.show(dialog);

      if (dialog.isOK()) {
        projectRef.set(dialog.getSelectedProject());
      }
      else {
        projectRef.set(null);
      }
    });

    return projectRef.get();
  }

  /**
   * The server name comes from PHP_IDE_CONFIG and is already checked to be non-blank. That name is
   * passed to handleConnection whether or not the chosen project defines such a server.
   */
  private void bindToProject(@NotNull EnvBindContext bindContext) {
    String serverName = bindContext.getServerName();
    assert !StringUtil.isEmptyOrSpaces(serverName);
    String remoteFilePath = bindContext.getRemoteFilePath();
    Project selectedProject;

    synchronized (ourLock) {
      List<Project> projects = myProjectsProvider.getListeningProjects();
      if (projects.size() == 1) {
        selectedProject = projects.get(0);
      }
      else if (projects.size() > 1) {
        // Keeps only the projects that define a server with this name, matched by name alone
        // without a port.
        List<Project> filteredProjects = ContainerUtil.filter(projects, project -> PhpProjectConfigurationFacade.getInstance(project).findServer(serverName) != null);

        if (filteredProjects.size() == 1) {
          selectedProject = filteredProjects.get(0);
        }
        else {
          // With zero or several matching projects, the dialog lists all listening projects, not
          // just the filtered ones.
          selectedProject = resolveCLI(projects, remoteFilePath);
        }
      }
      else {
        selectedProject = null;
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
   * First probe of the chain, which checks PHP_IDE_CONFIG, then SERVER_NAME, then SSH_CONNECTION,
   * then SERVER_ADDR; the first one set decides the context. Example: if PHP_IDE_CONFIG and
   * SERVER_NAME are unset but SSH_CONNECTION is set, the chain reaches getSshConnection.
   */
  private void isIssetEnvConfig(@NotNull BindCallback bindCallback, boolean isJitMode) {
    String issetPhpIdeConfig = PhpCodeGenerationUtil.generateIssetExpression("$_SERVER['PHP_IDE_CONFIG']");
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
        // In JIT mode a failed evaluation falls back to a plain file-path context. Otherwise it is
        // reported as an error, which detaches the connection.
        if (isJitMode) {
          getSimpleContext(bindCallback);
        }
        else {
          bindCallback.errorOccurred(PhpBundle.message("debug.error.title.cannot.accept.external.0.connection",
                                                       PhpDebugUtil.getDebuggerNameById(getDebuggerId())),
                                     PhpBundle.message("debug.error.cannot.evaluate.expression0", issetPhpIdeConfig));
        }
      }
    });
  }

  /**
   * If SERVER_NAME is set, the chain reads the name, port and request URI. If it is unset, the
   * chain moves on to the SSH_CONNECTION check.
   */
  private void isIssetServerName(@NotNull BindCallback bindCallback) {
    String issetServerName = PhpCodeGenerationUtil.generateIssetExpression("$_SERVER['SERVER_NAME']");
    getConnection().evalBoolean(issetServerName, "UTF-8", new PhpDebugProcess.BooleanEvaluateCallback() {
      @Override
      public void evaluated(boolean result) {
        if (result) {
          getWebServerContext(bindCallback);
        }
        else {
          isIssetSshConnection(bindCallback);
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

  /**
   * If SSH_CONNECTION is set, the host and port are taken from it. If it is unset, the chain makes
   * its last check, on SERVER_ADDR.
   */
  private void isIssetSshConnection(@NotNull BindCallback bindCallback) {
    String issetSshConnection = PhpCodeGenerationUtil.generateIssetExpression("$_SERVER['SSH_CONNECTION']");
    getConnection().evalBoolean(issetSshConnection, "UTF-8", new PhpDebugProcess.BooleanEvaluateCallback() {
      @Override
      public void evaluated(boolean result) {
        if (result) {
          getSshConnection(bindCallback);
        }
        else {
          isIssetServerAddr(bindCallback);
        }
      }

      @Override
      public void errorOccurred() {
        bindCallback.errorOccurred(PhpBundle.message("debug.error.title.cannot.accept.external.0.connection",
                                                     PhpDebugUtil.getDebuggerNameById(getDebuggerId())),
                                   PhpBundle.message("debug.error.cannot.evaluate.expression0", issetSshConnection));
      }
    });
  }

  /**
   * Parses SSH_CONNECTION into a host and port and builds a web server context from them. When
   * PhpSshConnection.parse returns null, the chain falls back to a plain file-path context.
   */
  private void getSshConnection(@NotNull BindCallback bindCallback) {
    getConnection().evalString("$_SERVER['SSH_CONNECTION']", "UTF-8", new PhpDebugProcess.StringEvaluateCallback() {
      @Override
      public void evaluated(@NotNull String result) {
        PhpSshConnection sshConnection = PhpSshConnection.parse(result);
        if (sshConnection != null) {
          WebServerBindContext bindContext = new WebServerBindContext();
          bindContext.setServerName(sshConnection.getHost());
          bindContext.setServerPort(sshConnection.getPort());
          // SSH_CONNECTION supplies no request URI, so an empty string fills it; the getter is
          // declared not-null, and canAcceptConnection receives "".
          bindContext.setRequestUri("");
          bindContext.setRemoteFilePath(extractPath(getConnection().getFilePath()));
          bindCallback.initialized(bindContext);
        }
        else {
          getSimpleContext(bindCallback);
        }
      }

      @Override
      public void errorOccurred() {
        bindCallback.errorOccurred(PhpBundle.message("debug.error.title.cannot.accept.external.0.connection",
                                                     PhpDebugUtil.getDebuggerNameById(getDebuggerId())),
                                   PhpBundle.message("debug.error.cannot.evaluate.expression0", "$_SERVER['SSH_CONNECTION']"));
      }
    });
  }

  /**
   * Last probe. If SERVER_ADDR is unset, binding uses only the file path. If SERVER_ADDR is set
   * while SERVER_NAME was not, the chain reports an error whose message links open through
   * URL_OPENING_LISTENER.
   */
  private void isIssetServerAddr(@NotNull BindCallback bindCallback) {
    String issetServerAddr = PhpCodeGenerationUtil.generateIssetExpression("$_SERVER['SERVER_ADDR']");
    getConnection().evalBoolean(issetServerAddr, "UTF-8", new PhpDebugProcess.BooleanEvaluateCallback() {
      @Override
      public void evaluated(boolean result) {
        if (!result) {
          getSimpleContext(bindCallback);
        }
        else {
          bindCallback.errorOccurred(PhpBundle.message("debug.error.title.cannot.accept.external.0.connection",
                                                       PhpDebugUtil.getDebuggerNameById(getDebuggerId())),
                                     PhpBundle.message("debug.error.server.name.is.empty"),
                                     NotificationListener.URL_OPENING_LISTENER);
        }
      }

      @Override
      public void errorOccurred() {
        bindCallback.errorOccurred(PhpBundle.message("debug.error.title.cannot.accept.external.0.connection",
                                                     PhpDebugUtil.getDebuggerNameById(getDebuggerId())),
                                   PhpBundle.message("debug.error.cannot.evaluate.expression0", issetServerAddr));
      }
    });
  }

  /**
   * Turns the connection's file path into the remote file path that every bind context carries.
   */
  protected abstract @NotNull String extractPath(@NotNull String filePath);

  /**
   * The file path is stored before evaluating PHP_IDE_CONFIG, so the context is complete once the
   * server name is added.
   */
  private void getEnvContext(@NotNull BindCallback bindCallback) {
    EnvBindContext envBindContext = new EnvBindContext();
    envBindContext.setRemoteFilePath(extractPath(getConnection().getFilePath()));
    getEnv(bindCallback, envBindContext);
  }

  /**
   * Reads PHP_IDE_CONFIG as a query string and takes its serverName parameter. Example:
   * "serverName=site" yields "site". A value with no serverName, or with a blank one, reports an
   * error (which detaches the connection) and writes a debug log entry.
   */
  private void getEnv(@NotNull BindCallback bindCallback, @NotNull EnvBindContext bindContext) {
    getConnection().evalString("$_SERVER['PHP_IDE_CONFIG']", "UTF-8", new PhpDebugProcess.StringEvaluateCallback() {
      @Override
      public void evaluated(@NotNull String result) {
        QueryString queryString = QueryString.parse(result);
        String serverName = queryString.getParameterValue("serverName");
        if (StringUtil.isEmptyOrSpaces(serverName)) {
          String debuggerName = PhpDebugUtil.getDebuggerNameById(getDebuggerId());
          bindCallback.errorOccurred(PhpBundle.message("debug.error.cannot.parse.server.name.for.external.connection", debuggerName),
                                     PhpBundle.message("debug.error.cannot.parse.server.name"));
          LOG.debug(PhpBundle.message("debug.error.title.cannot.accept.external.0.connection", debuggerName) + ": " +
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

  /**
   * No evaluation is needed here; the context is handed to the callback at once.
   */
  private void getSimpleContext(@NotNull BindCallback bindCallback) {
    SimpleBindContext simpleBindContext = new SimpleBindContext();
    simpleBindContext.setRemoteFilePath(extractPath(getConnection().getFilePath()));
    bindCallback.initialized(simpleBindContext);
  }

  /**
   * Starts a three-step chain of name, port and URI. Each step fills the same context before the
   * next evaluation begins.
   */
  private void getWebServerContext(@NotNull BindCallback bindCallback) {
    WebServerBindContext webServerBindContext = new WebServerBindContext();
    webServerBindContext.setRemoteFilePath(extractPath(getConnection().getFilePath()));
    getServerName(bindCallback, webServerBindContext);
  }

  private void getServerName(@NotNull BindCallback bindCallback, @NotNull WebServerBindContext bindContext) {
    getConnection().evalString("$_SERVER['SERVER_NAME']", "UTF-8", new PhpDebugProcess.StringEvaluateCallback() {
      @Override
      public void evaluated(@NotNull String result) {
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

  private void getServerPort(@NotNull BindCallback bindCallback, @NotNull WebServerBindContext bindContext) {
    getConnection().evalString("$_SERVER['SERVER_PORT']", "UTF-8", new PhpDebugProcess.StringEvaluateCallback() {
      @Override
      public void evaluated(@NotNull String result) {
        int serverPort;
        try {
          // A non-numeric port such as "abc" reuses this callback's errorOccurred, so it is
          // reported as a SERVER_PORT evaluation failure. The return then stops the chain.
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

  private void getRequestUri(@NotNull BindCallback bindCallback, @NotNull WebServerBindContext bindContext) {
    getConnection().evalString("$_SERVER['REQUEST_URI']", "UTF-8", new PhpDebugProcess.StringEvaluateCallback() {
      @Override
      public void evaluated(@NotNull String result) {
        bindContext.setRequestUri(result);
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

  /**
   * Receives the connection after this handler has stopped listening to it. serverName is null for
   * file-path-only contexts.
   */
  protected abstract void handleConnection(@NotNull C connection, @NotNull Project project, @Nullable String serverName);

  /**
   * Runs on the dispatch thread and lets the user pick among projects that already define a
   * matching server. It returns that project paired with its server, or null on cancel.
   */
  private @Nullable Pair<Project, PhpServer> resolveExisted(@NotNull Map<Project, PhpServer> map,
                                                            @NotNull String remoteFilePath,
                                                            @NotNull String requestUri,
                                                            @NotNull String serverName,
                                                            int serverPort) {
    String clientName = PhpDebugUtil.getDebuggerNameById(getDebuggerId());
    ApplicationManager.getApplication().assertIsDispatchThread();
    PhpDebugProjectChooserDialog dialog = new PhpDebugProjectChooserDialog(clientName, map, remoteFilePath, serverName,
                                                                           serverPort, requestUri);
    PhpUiUtil.show(dialog);
    if (dialog.isOK()) {
      Project selectedProject = dialog.getSelectedProject();
      return Pair.create(selectedProject, map.get(selectedProject));
    }
    else {
      return null;
    }
  }

  /**
   * Keeps only projects that are not disposed, do not ignore connections through unregistered
   * servers, and pass canAcceptConnection. It returns null at once if none remain. Otherwise it
   * finds which candidates map the remote file through deployment settings and shows the mappings
   * chooser. On OK, the dialog creates the server to pair with the chosen project.
   */
  private @Nullable Pair<Project, PhpServer> resolveInitial(@NotNull Project[] openProjects,
                                                            @NotNull String remoteFilePath,
                                                            @NotNull String requestUri,
                                                            @NotNull String serverName,
                                                            int serverPort) {
    String clientName = PhpDebugUtil.getDebuggerNameById(getDebuggerId());
    ApplicationManager.getApplication().assertIsDispatchThread();

    List<Project> projects = new ArrayList<>();
    for (Project project : openProjects) {
      if (!project.isDisposed()) {
        PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(project).getState();
        // A project with no debug state counts as not ignoring unregistered servers.
        boolean ignoreUnregisteredServers = state != null && state.isIgnoreConnectionsThroughUnregisteredServers();
        if (!ignoreUnregisteredServers && canAcceptConnection(project, requestUri, remoteFilePath)) {
          projects.add(project);
        }
      }
    }
    if (projects.size() == 0) {
      return null;
    }

    List<Project> projectsWithPathMappings = new SmartList<>();
    boolean deploymentEnabled = PhpDeploymentAwareUtil.isDeploymentPluginEnabled();
    if (deploymentEnabled) {
      // Runs under a cancellable progress. A project is skipped when it has no deployment servers
      // or has deployment-based mapping detection turned off.
      ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> {
        WebServerConfig.RemotePath path = new WebServerConfig.RemotePath(remoteFilePath);
        double total = projects.size();
        for (int i = 0; i < projects.size(); i++) {
          Project project = projects.get(i);
          List<WebServerConfig> servers = WebServersConfigManager.getInstance(project).getServers(false);

          if (servers.isEmpty()) {
            continue;
          }

          PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(project).getState();
          if (state == null || !state.isDetectPathMappingsFromDeploymentConfigurations()) {
            continue;
          }

          ProgressManager.progress(PhpBundle.message("debug.server.detect.path.mappings.from.deployment.progress", project.getName()));
          // The fraction counts the projects done so far: with 4 candidates, the step for i = 2
          // shows 0.5.
          ProgressManager.getInstance().getProgressIndicator().setFraction(i / total);
          if (hasSuitableMappings(project, servers, path)) {
            projectsWithPathMappings.add(project);
          }
        }
      }, PhpBundle.message("debug.server.detect.path.mappings.from.deployment"), true, null);
    }
    // projectsWithPathMappings stays empty when the deployment plugin is disabled.
    PhpDebugMappingsChooserDialog dialog = new PhpDebugMappingsChooserDialog(clientName, projects, projectsWithPathMappings,
                                                                             remoteFilePath, serverName, serverPort,
                                                                             getDebuggerId(), requestUri, deploymentEnabled);
    PhpUiUtil.show(dialog);
    if (dialog.isOK()) {
      Project selectedProject = dialog.getSelectedProject();
      PhpServer createdServer = dialog.createServer();
      return Pair.create(selectedProject, createdServer);
    }
    else {
      return null;
    }
  }

  /**
   * Returns true as soon as one deployment server maps the remote path to an existing local file.
   * It returns false when no server does, including for an empty list.
   */
  public static boolean hasSuitableMappings(@NotNull Project project,
                                            @NotNull List<WebServerConfig> servers,
                                            @NotNull WebServerConfig.RemotePath path) {
    PublishConfig publishConfig = PublishConfig.getInstance(project);

    for (WebServerConfig server : servers) {
      VirtualFile localFile = PhpPathMappingsConverter.findLocalFile(path, server, publishConfig);
      if (localFile != null) {
        return true;
      }
    }

    return false;
  }

  @NotNull
  public C getConnection() {
    return myConnection;
  }

  /**
   * Each probe chain ends by calling exactly one initialized overload or one errorOccurred
   * overload. The overload is chosen at compile time from the static type of the context passed.
   */
  protected abstract static class BindCallback {

    public abstract void initialized(@NotNull WebServerBindContext bindContext);

    public abstract void initialized(@NotNull EnvBindContext bindContext);

    public abstract void initialized(@NotNull SimpleBindContext bindContext);

    public abstract void errorOccurred(@NotNull String errorTitle, @NotNull String errorMessage);

    public abstract void errorOccurred(@NotNull String errorTitle, @NotNull String errorMessage, @Nullable NotificationListener listener);
  }

  /**
   * The server name is set by getEnv before the callback sees the context; the field stays null
   * until then.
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
   * Filled either from SERVER_NAME, SERVER_PORT and REQUEST_URI, or from SSH_CONNECTION with an
   * empty URI. The port stays 0 until it is set.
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
   * Base of every context. Each builder sets the remote file path right after constructing it.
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
