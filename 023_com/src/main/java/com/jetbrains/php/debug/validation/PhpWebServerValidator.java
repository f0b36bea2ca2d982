/*
 * Checks whether a web server can run PHP with a debugger by writing a probe script into a local
 * folder, fetching it over HTTP and turning the reported environment into validation messages.
 * validate drives the flow from the event dispatch thread. Subclass hooks first check the server
 * configuration, map the folder to a web path and optionally test the connection. A cancellable
 * modal progress task then uploads the script, requests it, parses the response and removes the
 * script. File writes and deletes go through execute, which wraps them in write actions on the
 * event dispatch thread, and all findings collect in one list shared by the task and the caller.
 */
package com.jetbrains.php.debug.validation;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ResourceUtil;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.Url;
import com.intellij.util.Urls;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.HttpRequests;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpInfoValidationMessage;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.ide.BuiltInServerManager;

/**
 * Subclasses supply the server-specific steps: the configuration check, the folder-to-URL mapping
 * and the not-a-file message, plus optional overrides for the connection test, upload and cleanup.
 */
public abstract class PhpWebServerValidator {
  private static final Logger LOG = Logger.getInstance(PhpWebServerValidator.class);

  /**
   * Name of the probe script, created in the chosen base folder and appended to the web path to
   * form the request URL.
   */
  public static final String SCRIPT_FILE = "_intellij_phpdebug_validator.php";
  /**
   * Used as the HTTP connect timeout in milliseconds, so 30 seconds.
   */
  private static final int RUN_HTTP_RESPONSE_TIMEOUT = 30000;

  /**
   * Octal file mode 0644: read and write for the owner, read only for group and others.
   */
  protected static final int TEST_PERMISSIONS = 0644;

  protected Project myProject;

  public PhpWebServerValidator(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public List<PhpInfoValidationMessage> validate(@NotNull final VirtualFile baseDir, @NotNull final JComponent parentComponent) {
    // Must run on the event dispatch thread, since the method later opens a modal progress dialog
    // and waits for it.
    ApplicationManager.getApplication().assertIsDispatchThread();

    // Unsaved editor changes are written to disk first, so the files on disk match the editor.
    FileDocumentManager.getInstance().saveAllDocuments();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Deploying validation script");
    }

    // A non-empty result from the subclass check stops validation with a single failed message;
    // null or empty means continue.
    String errorMessage = validateWebServerConfiguration(baseDir, parentComponent);
    if (StringUtil.isNotEmpty(errorMessage)) {
      return ContainerUtil.newSmartList(PhpInfoValidationMessage.failed(errorMessage, null));
    }

    // Without a web path there is no URL to request, so validation stops here.
    final String webPath = getWebPathToValidationDir(baseDir);
    if (webPath == null) {
      return ContainerUtil
        .newSmartList(PhpInfoValidationMessage.failed(PhpBundle.message("php.web.server.validation.failed.to.map.deployment.folder.to.web"),
                                                      null));
    }

    // The base doTestConnection returns null, so this check can only fail in subclasses that
    // override it.
    errorMessage = doTestConnection();
    if (StringUtil.isNotEmpty(errorMessage)) {
      return ContainerUtil.newSmartList(PhpInfoValidationMessage.failed(errorMessage, null));
    }

    // Filled by the background task and returned once the progress dialog has finished.
    final List<PhpInfoValidationMessage> messages = new ArrayList<>();

    Runnable runnable = () -> {
      final Ref<WebServerConfig.RemotePath> script = new Ref<>();
      if (LOG.isDebugEnabled()) {
        LOG.debug("Deploying validation script");
      }
      // On upload failure uploadScript has already added a message; the task returns early and
      // cleanup is not run.
      if (!uploadScript(baseDir, script, messages)) {
        return;
      }
      String url = joinWebPath(webPath, PhpWebServerValidator.SCRIPT_FILE);
      if (LOG.isDebugEnabled()) LOG.debug("Retrieving test results from: " + url);
      try {
        // The callback reads the script output; exceptions it throws leave connect and are handled
        // by the catch blocks below.
        HttpRequests.request(url).connectTimeout(RUN_HTTP_RESPONSE_TIMEOUT).connect(request -> {
          BufferedReader reader = request.getReader();
          try {
            // Parse failures arrive as PhpWebServerValidationException and are reported by the
            // matching catch below.
            PhpWebServerEnvironmentConfiguration phpDebugConfig = PhpWebServerEnvironmentConfiguration.parse(reader);
            String serverName = phpDebugConfig.getServerName();
            if (StringUtil.isEmpty(serverName)) {
              messages.add(PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.server.name.is.empty"),
                                                          PhpBundle
                                                            .message("php.web.server.validation.server.name.is.empty.description")));
            }
            else {
              messages
                .add(PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.server.name", serverName), null));
            }
            String mainPhpIni = phpDebugConfig.getConfigurationFile();
            // Additional ini files appear only as the description of the configuration-file
            // message, and are null when blank.
            String additionalPhpIni = StringUtil.isEmptyOrSpaces(phpDebugConfig.getAdditionalPhpIni()) ? null :
                                      PhpBundle.message("php.web.server.validation.additional.configuration.files",
                                                        phpDebugConfig.getAdditionalPhpIni());
            if (StringUtil.isNotEmpty(mainPhpIni)) {
              messages.add(PhpInfoValidationMessage.info(PhpBundle
                                                           .message("php.web.server.validation.configuration.files", mainPhpIni),
                                                         additionalPhpIni));
            }
            else {
              messages.add(
                PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.no.configuration.files"), additionalPhpIni));
            }
            final List<PhpDebugConfiguration> debugConfigurations = phpDebugConfig.getDebugConfigurations();
            // Exactly one loaded debugger extension is expected: none and several are both errors,
            // and only the single-extension case is checked further.
            if (debugConfigurations.isEmpty()) {
              final String extensionMessage = "Follow this links to install and configure <a href=\"https://confluence.jetbrains.com/display/PhpStorm/Xdebug+Installation+Guide\">Xdebug</a> or <a href=\"https://confluence.jetbrains.com/display/PhpStorm/Zend+Debugger+Installation+Guide\">Zend Debugger</a>.<br><br>If you have already configured debug extension in php.ini file, check possible reasons why it was not loaded:<br><ol><li>You did not reload web server after changes in php.ini file.</li><li>You are configuring debug extension in the wrong php.ini (see the loaded php.ini files below).</li><li>There are errors on attempt to load debug extension, e.g. version incompatibility.</li></ol>";

              messages.add(PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.no.debugger.extension"),
                                                          extensionMessage));
            }
            else if (debugConfigurations.size() > 1) {
              final String description = PhpBundle.message("php.web.server.validation.multi.debugger.extension.description");
              messages.add(PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.multi.debugger.extension"),
                                                          description));
            }
            else {
              PhpProjectDebugConfiguration phpProjectDebugConfiguration = PhpProjectDebugConfiguration.getInstance(myProject);
              PhpProjectDebugConfiguration.State state = phpProjectDebugConfiguration.getState();

              PhpDebugConfiguration dbg = debugConfigurations.get(0);
              // The host the script was requested from and the remote address the script reported
              // are handed, with the project debug state, to the extension's own validation.
              URL agentUrl = new URL(url);
              dbg.validate(messages, state, agentUrl.getHost(), phpDebugConfig.getRemoteAddr());
            }
          }
          catch (PhpWebServerValidationException e) {
            LOG.warn(e);
            messages.add(PhpInfoValidationMessage.failed(e.getShortMessage(), e.getDescription()));
            // A parse failure is also reported with the subclass's not-a-file hint, passing no
            // server message.
            messages.add(getMessageForNotAFileException(baseDir.getPresentableUrl(), webPath, null));
          }
          finally {
            try {
              // The reader is closed even when parsing fails; an error while closing is ignored.
              reader.close();
            }
            catch (IOException ignored) { }
          }
          // The callback's return value is not used.
          return null;
        });
      }
      catch (HttpRequests.HttpStatusException e) {
        final String message = e.getMessage();
        LOG.warn("Web server validation failed due to: '" + message + "'");
        // Status messages meaning the script was not found or was not served as a file get the
        // subclass's mapping hint; any other status gets a generic failure message.
        if (isNotAFileException(message)) {
          messages.add(getMessageForNotAFileException(baseDir.getPresentableUrl(), webPath, message));
        }
        else {
          messages.add(PhpInfoValidationMessage
                         .failed(PhpBundle.message("php.web.server.validation.failed.to.execute.script", message), null));
        }
      }
      catch (Exception e) {
        // Any other error while connecting or reading lands here and is reported with a fixed list
        // of likely causes.
        LOG.warn(e);
        final String description =
          "Validation script was created but it cannot be executed, check possible reasons:<br><ul><li>Configured <i>'Url to validation script'</i> is incorrect</li><li>Validated Web Server is not running.</li><li>Target directory for validation script is not public.</li></ul>";
        final String failedMessage =
          PhpBundle.message("php.web.server.validation.failed.to.execute.script", getMessage(e, false));
        messages.add(PhpInfoValidationMessage.failed(failedMessage, description));
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug("Cleaning up");
      }
      // Reached after a successful request and after each handled failure, so an uploaded script
      // is removed in both cases.
      cleanup(baseDir, script);
    };

    String message = PhpBundle.message("php.web.server.validation.process.title");

    // Blocks until the task ends; the arguments make it cancellable and parent the dialog to
    // parentComponent.
    boolean success = ProgressManager.getInstance().runProcessWithProgressSynchronously(runnable, message, true, null, parentComponent);

    // A false result means the user cancelled, which becomes ProcessCanceledException instead of
    // returning partial messages.
    if (!success) {
      throw new ProcessCanceledException();
    }

    return messages;
  }

  @Nullable
  protected String getMessage(Throwable e, boolean shout) {
    return e.getMessage();
  }

  @NonNls
  private static String joinWebPath(@NotNull String url, @NotNull String path) {
    if (!url.contains("://")) {
      url = "http://" + url;
    }
    if (url.length() > 0 && url.charAt(url.length() - 1) == '/') {
      url = url.substring(0, url.length() - 1);
    }
    if (path.length() > 0 && path.charAt(0) == '/') {
      path = path.substring(1, path.length());
    }
    return signUrlIfNecessary(url + '/' + path);
  }

  @NotNull
  private static String signUrlIfNecessary(@NotNull String fullUrl) {
    Url url = Urls.parseEncoded(fullUrl);
    // URLs served by the IDE's built-in web server get an auth token added; other URLs, and ones
    // that fail to parse, are returned unchanged.
    if (url != null && BuiltInServerManager.getInstance().isOnBuiltInWebServer(url)) {
      return BuiltInServerManager.getInstance().addAuthToken(url).toExternalForm();
    }
    return fullUrl;
  }

  @Nullable
  protected String doTestConnection() {
    return null;
  }

  @NotNull
  protected abstract PhpInfoValidationMessage getMessageForNotAFileException(@NotNull String localDir,
                                                                             @NotNull String url,
                                                                             @Nullable String message);

  private static boolean isNotAFileException(@NotNull String message) {
    // Compared ignoring case; the two suffix checks below are exact matches.
    if (StringUtil.equalsIgnoreCase(message, "not found")) {
      return true;
    }
    return StringUtil.endsWith(message, "because it is a not a file.") ||
           StringUtil.endsWith(message, "because it is not a file.");
  }

  @Nullable
  protected abstract String validateWebServerConfiguration(@NotNull VirtualFile baseDir, @NotNull JComponent parentComponent);

  protected abstract String getWebPathToValidationDir(@NotNull VirtualFile baseDir);

  protected boolean uploadScript(@NotNull VirtualFile baseDir,
                                 @NotNull Ref<WebServerConfig.RemotePath> script,
                                 @NotNull List<PhpInfoValidationMessage> messages) {
    try {
      // Waits for the write action so an IOException from creating or writing the file reaches the
      // catch below.
      execute(() -> {
        // An existing probe script is reused and overwritten instead of being created again.
        VirtualFile launcher = baseDir.findChild(SCRIPT_FILE);
        if (launcher == null) {
          launcher = baseDir.createChildData(PhpWebServerValidator.class, SCRIPT_FILE);
        }
        final String fileContent = getLauncherText();
        VfsUtil.saveText(launcher, fileContent);
      }, true);
      return true;
    }
    catch (IOException e) {
      // getMessage may return null, so it is turned into an empty string.
      messages.add(PhpInfoValidationMessage.failed(StringUtil.notNullize(getMessage(e, false)), null));
      LOG.warn(e);
      return false;
    }
  }

  protected void cleanup(@NotNull final VirtualFile baseDir, @NotNull final Ref<WebServerConfig.RemotePath> script) {
    try {
      // Deletion is queued without waiting, so it does not hold up the progress task.
      execute(() -> {
        VirtualFile launcher = baseDir.findChild(SCRIPT_FILE);
        if (launcher != null) {
          launcher.delete(PhpWebServerValidator.class);
        }
      }, false);
    }
    catch (IOException e) {
      LOG.warn(e);
    }
  }

  // Runs the action in a write action on the EDT; errors are only reported back when waiting for completion
  private static void execute(final ThrowableRunnable<IOException> runnable, final boolean wait) throws IOException {
    // Carries an IOException out of the write action so it can be rethrown on the calling thread.
    final Ref<IOException> ref = new Ref<>();
    final Runnable r = () -> ApplicationManager.getApplication().runWriteAction(() -> {
      try {
        runnable.run();
      }
      catch (IOException ex) {
        ref.set(ex);
      }
    });
    if (wait) {
      ApplicationManager.getApplication().invokeAndWait(r);
    }
    else {
      ApplicationManager.getApplication().invokeLater(r);
    }
    if (!ref.isNull()) {
      throw ref.get();
    }
  }

  /**
   * Loads the probe script from a bundled resource; a read failure is rethrown as a
   * RuntimeException.
   */
  public static String getLauncherText() {
    try {
      return ResourceUtil.loadText(PhpWebServerValidator.class.getResource("/" + "scripts/phpdebugger-validator.php"));
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
