/*
 * Checks whether a web server can run PHP with a debug extension by writing a validation script
 * into a deployment folder, requesting it over HTTP and turning the reported environment into
 * validation messages. validate runs on the dispatch thread: it saves documents, lets the subclass
 * check its configuration and map the folder to a web path, and runs an optional connection test.
 * It then runs a cancellable modal progress task that uploads the script, fetches and parses the
 * response, and removes the script. File changes go through execute, which runs them as a write
 * action on the dispatch thread, either waiting for them or not. Subclasses supply the
 * configuration check, the web path mapping and the hint shown when the script cannot be found,
 * and may override upload, cleanup, the connection test and message extraction.
 */
package com.jetbrains.php.debug.validation;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ResourceUtil;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.HttpRequests;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpInfoValidationMessage;
import com.jetbrains.php.config.PhpInfoValidationMessage.MessageType;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.validation.configuration.PhpDebugConfiguration;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig.RemotePath;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpWebServerValidator {

  private static final Logger LOG = Logger.getInstance(PhpWebServerValidator.class.getName());

  /**
   * Name of the script in the base folder and at the end of the request URL; uploadScript and
   * cleanup both look the file up by this name.
   */
  protected static final String SCRIPT_FILE = "_intellij_phpdebug_validator.php";
  /**
   * 30 seconds in milliseconds, applied only as the connect timeout of the HTTP request.
   */
  private static final int RUN_HTTP_RESPONSE_TIMEOUT = 30 * 1000;
  /**
   * Octal literal, 420 in decimal: read-write for the owner and read-only for group and others as
   * Unix permission bits.
   */
  protected static final int TEST_PERMISSIONS = 0644;

  /**
   * Used in the request processor to read the project's debug configuration state.
   */
  protected Project myProject;

  public PhpWebServerValidator(@NotNull final Project project) {
    myProject = project;
  }

  /**
   * Must be called on the dispatch thread, which is asserted below. Each early check that fails
   * returns a single FAIL message. Otherwise the messages collected by the background task are
   * returned. If the user cancels the progress, a ProcessCanceledException is thrown.
   */
  @NotNull
  public List<PhpInfoValidationMessage> validate(@NotNull final VirtualFile baseDir, @NotNull JComponent parentComponent) {
    ApplicationManager.getApplication().assertIsDispatchThread();

    // Unsaved editor changes are written to disk before the server is checked.
    FileDocumentManager.getInstance().saveAllDocuments();

    if (LOG.isDebugEnabled()) {
      LOG.debug("Deploying validation script");
    }

    // A non-empty string from the subclass ends validation; null or empty lets it continue.
    String validationError = validateWebServerConfiguration(baseDir, parentComponent);
    if (StringUtil.isNotEmpty(validationError)) {
      return ContainerUtil.newSmartList(createMessage(MessageType.FAIL, validationError));
    }

    // Null means the folder has no web address, so there is no URL to request.
    final String webPath = getWebPathToValidationDir(baseDir);
    if (webPath == null) {
      return ContainerUtil.newSmartList(
        createMessage(MessageType.FAIL, PhpBundle.message("php.web.server.validation.failed.to.map.deployment.folder.to.web")));
    }

    // The base implementation returns null, so this step only matters when a subclass overrides
    // it.
    String error = doTestConnection();
    if (StringUtil.isNotEmpty(error)) {
      return ContainerUtil.newSmartList(createMessage(MessageType.FAIL, error));
    }

    // Filled by the background runnable before runProcessWithProgressSynchronously returns, so the
    // list is complete when it is returned below.
    final List<PhpInfoValidationMessage> messages = new ArrayList<PhpInfoValidationMessage>();
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // The base uploadScript and cleanup neither set nor read this reference; overrides may use
        // it.
        final Ref<RemotePath> script = new Ref<RemotePath>();
        if (LOG.isDebugEnabled()) {
          LOG.debug("Deploying validation script");
        }

        // On failure uploadScript has already added its FAIL message; returning here also skips
        // cleanup.
        if (!uploadScript(baseDir, script, messages)) {
          return;
        }

        final String agentPath = joinWebPath(webPath, SCRIPT_FILE);
        if (LOG.isDebugEnabled()) {
          LOG.debug("Retrieving test results from: " + agentPath);
        }

        try {
          HttpRequests.request(agentPath)
            .connectTimeout(RUN_HTTP_RESPONSE_TIMEOUT).connect(new HttpRequests.RequestProcessor<Void>() {
              @Override
              public Void process(@NotNull HttpRequests.Request request) throws IOException {
                // The reader is closed in the finally block below whether parsing succeeds or
                // fails.
                BufferedReader reader = request.getReader();
                try {
                  PhpWebServerEnvironmentConfiguration configuration = PhpWebServerEnvironmentConfiguration.parse(reader);

                  String serverName = configuration.getServerName();
                  if (StringUtil.isEmpty(serverName)) {
                    messages.add(createMessage(MessageType.ERROR,
                                               PhpBundle.message("php.web.server.validation.server.name.is.empty"),
                                               PhpBundle.message("php.web.server.validation.server.name.is.empty.description")));
                  }
                  else {
                    messages.add(createMessage(MessageType.INFO, PhpBundle.message("php.web.server.validation.server.name", serverName)));
                  }

                  String phpIni = configuration.getConfigurationFile();
                  // Additional ini files become the description of the ini message, or null when
                  // that value is blank.
                  String allPhpIni = StringUtil.isEmptyOrSpaces(configuration.getAdditionalPhpIni())
                                     ? null
                                     : PhpBundle
                                       .message("php.web.server.validation.additional.configuration.files", configuration.getAdditionalPhpIni());
                  if (StringUtil.isNotEmpty(phpIni)) {
                    messages.add(
                      createMessage(MessageType.INFO, PhpBundle.message("php.web.server.validation.configuration.files", phpIni), allPhpIni));
                  }
                  else {
                    messages.add(createMessage(MessageType.ERROR, PhpBundle.message("php.web.server.validation.no.configuration.files"),
                                               allPhpIni));
                  }

                  List<PhpDebugConfiguration> debugger = configuration.getDebugConfigurations();
                  // Only when exactly one debug extension is reported is it validated in detail;
                  // zero or several give an ERROR instead.
                  if (debugger.isEmpty()) {
                    String description =
                      "Follow this links to configure <a href=\"https://docs.example/display/PhpStorm/Xdebug+Installation+Guide\">Xdebug</a> or <a href=\"https://docs.example/display/PhpStorm/Zend+Debugger+Installation+Guide\">Zend Debugger</a>.<br><br>If you have already configured debug extension in php.ini file check possible reasons why it was not loaded:<br><ol><li>You forgot to reload web server after changes in php.ini file.</li><li>You are configuring debug extension in the wrong php.ini (see the loaded php.ini files below).</li><li>There are errors on attempt to load debug extension, e.g. version incompatibility.</li></ol>";
                    messages.add(createMessage(MessageType.ERROR, PhpBundle.message("php.web.server.validation.no.debugger.extension"),
                                               description));
                  }
                  else if (debugger.size() > 1) {
                    String description = PhpBundle.message("php.web.server.validation.multi.debugger.extension.description");
                    messages.add(
                      createMessage(MessageType.ERROR, PhpBundle.message("php.web.server.validation.multi.debugger.extension"),
                                    description));
                  }
                  else {
                    PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(myProject).getState();
                    // The host of the script URL, for example "localhost" from the example above,
                    // is passed to the extension's own checks.
                    debugger.get(0).validate(messages, state, new URL(agentPath).getHost(), null);
                  }
                }
                catch (PhpWebServerValidationException e) {
                  // A response that cannot be parsed gives a FAIL plus the subclass hint about the
                  // script location, with no details.
                  LOG.warn(e);
                  messages.add(createMessage(MessageType.FAIL, e.getShortMessage(), e.getDescription()));
                  messages.add(getMessageForNotAFileException(baseDir.getPresentableUrl(), webPath, null));
                }
                finally {
                  // Close errors are ignored so they do not replace the messages already
                  // collected.
                  try {
                    reader.close();
                  }
                  catch (IOException ignore) {
                  }
                }
                return null;
              }
            });
        }
        catch (HttpRequests.HttpStatusException e) {
          // Status errors whose text means "not found" or "not a file" get the subclass hint with
          // that text as details; any other status is reported as a failed run.
          String responseMessage = e.getMessage();
          LOG.warn("Web server validation failed due to: '" + responseMessage + "'");
          if (isNotAFileException(responseMessage)) {
            messages.add(getMessageForNotAFileException(baseDir.getPresentableUrl(), webPath, responseMessage));
          }
          else {
            String message = PhpBundle.message("php.web.server.validation.failed.to.execute.script", responseMessage);
            messages.add(createMessage(MessageType.FAIL, message));
          }
        }
        catch (Exception e) {
          // Any other failure, such as a timeout, an I/O error or a malformed URL, is reported as
          // a failed run.
          LOG.warn(e);
          String message = PhpBundle.message("php.web.server.validation.failed.to.execute.script", getMessage(e, false));
          messages.add(createMessage(MessageType.FAIL, message));
        }

        if (LOG.isDebugEnabled()) {
          LOG.debug("Cleaning up");
        }
        // Reached after both success and request failure because every exception is caught above.
        cleanup(baseDir, script);
      }
    };

    String title = PhpBundle.message("php.web.server.validation.process.title");
    // Runs the runnable in the background behind a cancellable modal progress dialog and blocks
    // until it ends; false means the user cancelled.
    boolean complete = ProgressManager.getInstance().runProcessWithProgressSynchronously(runnable, title, true, null, parentComponent);
    if (!complete) {
      throw new ProcessCanceledException();
    }

    return messages;
  }

  @Nullable
  protected String getMessage(Throwable throwable, boolean full) {
    return throwable.getMessage();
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
    return url + '/' + path;
  }

  @Nullable
  protected String doTestConnection() {
    return null;
  }

  /**
   * Builds the message shown when the script is not reachable at webPath; details carries the
   * server text or null.
   */
  @NotNull
  protected abstract PhpInfoValidationMessage getMessageForNotAFileException(@NotNull String presentableUrl,
                                                                             @NotNull String webPath,
                                                                             @Nullable String details);

  /**
   * True for an exact case-insensitive "not found", or for text ending in either of the two "not a
   * file" phrasings.
   */
  private static boolean isNotAFileException(@NotNull String message) {
    if (StringUtil.equalsIgnoreCase(message, "not found")) {
      return true;
    }

    return StringUtil.endsWith(message, "because it is a not a file.") ||
           StringUtil.endsWith(message, "because it is not a file.");
  }

  @NotNull
  private static PhpInfoValidationMessage createMessage(@NotNull PhpInfoValidationMessage.MessageType type,
                                                        @NotNull String message) {
    return new PhpInfoValidationMessage(type, message, null);
  }

  @NotNull
  private static PhpInfoValidationMessage createMessage(@NotNull PhpInfoValidationMessage.MessageType type,
                                                        @NotNull String message,
                                                        @Nullable String info) {
    return new PhpInfoValidationMessage(type, message, info);
  }

  /**
   * Returns an error text to stop validation, or null or empty to continue.
   */
  @Nullable
  protected abstract String validateWebServerConfiguration(@NotNull final VirtualFile baseDir, @NotNull JComponent parentComponent);

  /**
   * Returns the web address of baseDir, or null when it cannot be mapped; a missing scheme is
   * filled in by joinWebPath.
   */
  protected abstract String getWebPathToValidationDir(@NotNull VirtualFile baseDir);

  /**
   * Creates the script in baseDir, or reuses an existing one, and overwrites its content with the
   * bundled text. It waits for the write so the file exists before the request. On an I/O error it
   * adds a FAIL message and returns false.
   */
  protected boolean uploadScript(@NotNull final VirtualFile baseDir,
                                 @NotNull final Ref<RemotePath> script,
                                 @NotNull List<PhpInfoValidationMessage> messages) {
    try {
      execute(new ThrowableRunnable<IOException>() {
        @Override
        public void run() throws IOException {

          VirtualFile launcher = baseDir.findChild(SCRIPT_FILE);
          if (launcher == null) {
            launcher = baseDir.createChildData(PhpWebServerValidator.class, SCRIPT_FILE);
          }
          String fileContent = getLauncherText();
          VfsUtil.saveText(launcher, fileContent);
        }
      }, true);
    }
    catch (IOException e) {
      messages.add(new PhpInfoValidationMessage(MessageType.FAIL, StringUtil.notNullize(getMessage(e, false))));
      LOG.warn(e);
      return false;
    }
    return true;
  }

  /**
   * Deletes the script when present. It does not wait, so the background task is not held up, and
   * errors are only logged.
   */
  protected void cleanup(@NotNull final VirtualFile baseDir, @NotNull final Ref<RemotePath> script) {
    try {
      execute(new ThrowableRunnable<IOException>() {
        @Override
        public void run() throws IOException {

          VirtualFile launcher = baseDir.findChild(SCRIPT_FILE);
          if (launcher != null) {
            launcher.delete(PhpWebServerValidator.class);
          }
        }
      }, false);
    }
    catch (IOException e) {
      LOG.warn(e);
    }
  }

  /**
   * Runs the file operation as a write action on the dispatch thread. An IOException is carried
   * out through a Ref because Runnable cannot throw checked exceptions.
   */
  private static void execute(final ThrowableRunnable<IOException> runnable, boolean wait) throws IOException {
    final Ref<IOException> error = new Ref<IOException>();
    Runnable r = new Runnable() {
      @Override
      public void run() {
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
          @Override
          public void run() {
            try {
              runnable.run();
            }
            catch (IOException ex) {
              error.set(ex);
            }
          }
        });
      }
    };

    if (wait) {
      ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
      // Uses the modality of the current progress so the write can run while the modal progress
      // dialog is open; with no indicator it runs as non-modal.
      ApplicationManager.getApplication().invokeAndWait(r, indicator != null ? indicator.getModalityState() : ModalityState.NON_MODAL);
    }
    else {
      ApplicationManager.getApplication().invokeLater(r);
    }

    if (!error.isNull()) {
      throw error.get();
    }
  }

  /**
   * Loads the bundled validator script from the classpath; a read failure is rethrown as an
   * unchecked exception.
   */
  public static String getLauncherText() {
    try {
      return ResourceUtil.loadText(PhpWebServerValidator.class.getResource("/scripts/phpdebugger-validator.php"));
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
