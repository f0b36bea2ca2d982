/*
 * Checks whether a web server is ready for PHP debugging by writing a probe PHP script into a
 * local directory, requesting it over HTTP and turning the parsed reply into a list of validation
 * messages. validate runs on the dispatch thread: it lets the subclass check the configuration and
 * map the directory to a web path, then runs the upload, request and cleanup on a background
 * thread under a modal progress dialog. File writes and deletes go through execute, which moves
 * them into a write action on the dispatch thread. Subclasses supply the configuration check, the
 * web path and an extra hint for "not a file" failures.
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
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpInfoValidationMessage;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.PublishUtils;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for validators that differ only in how the base directory is checked and mapped to a web
 * URL; the probe flow itself is fixed here.
 */
public abstract class PhpWebServerValidator {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.debug.validation.deploymentAware.PhpRemoteDebugValidation");

  /**
   * Name the probe script gets both on disk in the base directory and in the requested URL, so the
   * two must stay the same.
   */
  protected static final String SCRIPT_FILE = "_intellij_phpdebug_validator.php";
  /**
   * Timeout in milliseconds passed to PublishUtils.openUrl when fetching the probe's output.
   */
  private static final int RUN_HTTP_RESPONSE_TIMEOUT = 30000;
  protected static final int TEST_PERMISSIONS = 420;
  protected Project myProject;

  public PhpWebServerValidator(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public List<PhpInfoValidationMessage> validate(@NotNull final VirtualFile baseDir, @NotNull JComponent parentComponent) {
    // Must start on the dispatch thread because it saves documents and then opens a modal progress
    // dialog from here.
    ApplicationManager.getApplication().assertIsDispatchThread();
    // Saves open editors first so that unsaved changes are on disk before the probe runs.
    FileDocumentManager.getInstance().saveAllDocuments();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Deploying validation script");
    }
    // A non-empty result from the subclass aborts before anything is written to disk.
    String validationError = validateWebServerConfiguration(baseDir, parentComponent);
    if (StringUtil.isNotEmpty(validationError)) {
      return ContainerUtil.newSmartList(createMessage(PhpInfoValidationMessage.MessageType.FAIL, validationError));
    }
    // A null web path means the directory cannot be reached over HTTP, so there is nothing to
    // request.
    final String webPath = getWebPathToValidationDir(baseDir);
    if (webPath == null) {
      return ContainerUtil.newSmartList(
        createMessage(PhpInfoValidationMessage.MessageType.FAIL, PhpBundle.message("php.web.server.validation.failed.to.map.deployment.folder.to.web")));
    }

    // Filled from the background thread and read only after the synchronous progress call returns.
    final List<PhpInfoValidationMessage> messages = new ArrayList<PhpInfoValidationMessage>();
    final Runnable runnable = new Runnable() {
      public void run() {
        final Ref<WebServerConfig.RemotePath> script = new Ref<WebServerConfig.RemotePath>();
        if (LOG.isDebugEnabled()) {
          LOG.debug("Deploying validation script");
        }
        // If the upload fails its error is already in messages, and the run returns without a
        // request or cleanup.
        if (!uploadScript(baseDir, script, messages)) return;

        // The URL of the probe is the mapped web path joined with the script name.
        String agentPath = DeploymentPathUtils.joinWebPath(webPath, SCRIPT_FILE);
        BufferedReader reader = null;
        if (LOG.isDebugEnabled()) {
          LOG.debug("Retrieving test results from: " + agentPath);
        }
        try {
          final FileObject httpFile = PublishUtils.openUrl(agentPath, RUN_HTTP_RESPONSE_TIMEOUT);
          reader = new BufferedReader(new InputStreamReader(httpFile.getContent().getInputStream()));
          // Parsing may throw PhpWebServerValidationException, which the handler below reports as
          // a FAIL with a hint.
          PhpWebServerEnvironmentConfiguration configuration = PhpWebServerEnvironmentConfiguration.parse(reader);

          String serverName = configuration.getServerName();
          if (StringUtil.isEmpty(serverName)) {
            messages.add(createMessage(PhpInfoValidationMessage.MessageType.ERROR, PhpBundle.message("php.web.server.validation.server.name.is.empty"),
                                       PhpBundle.message("php.web.server.validation.server.name.is.empty.description")));
          }
          else {
            messages.add(createMessage(PhpInfoValidationMessage.MessageType.INFO, PhpBundle.message("php.web.server.validation.server.name", serverName)));
          }

          String phpIni = configuration.getConfigurationFile();
          // A blank list of extra ini files gives a null description, so the message below then
          // has no detail text.
          String allPhpIni = StringUtil.isEmptyOrSpaces(configuration.getAdditionalPhpIni()) ? null :
                             PhpBundle.message("php.web.server.validation.additional.configuration.files", configuration.getAdditionalPhpIni());
          if (StringUtil.isNotEmpty(phpIni)) {
            messages.add(createMessage(PhpInfoValidationMessage.MessageType.INFO, PhpBundle.message("php.web.server.validation.configuration.files", phpIni),
                                       allPhpIni));
          }
          else {
            messages.add(
              createMessage(PhpInfoValidationMessage.MessageType.ERROR, PhpBundle.message("php.web.server.validation.no.configuration.files"),
                            allPhpIni));
          }

          List<PhpDebugConfiguration> debugger = configuration.getDebugConfigurations();
          // Exactly one loaded debugger extension is valid; none or several give an ERROR and stop
          // further debugger checks.
          if (debugger.isEmpty()) {
            final String description =
              "Follow this links to configure <a href=\"https://wiki.example" +
              "/debugger/xdebug-installation\">Xdebug</a> or <a " +
              "href=\"https://wiki.example" +
              "/debugger/zend-debugger-installation\">Zend Debugger</a>.<br><br>If you have already configured debug " +
              "extension in php.ini file check possible reasons why it was not loaded:<br><ol><li>You forgot to reload web server after changes in php" +
              ".ini file.</li><li>You are configuring debug extension in the wrong php.ini (see the loaded php.ini files below).</li><li>There are " +
              "errors on attempt to load debug extension, " +
              "e.g. version incompatibility.</li></ol>";
            messages.add(createMessage(PhpInfoValidationMessage.MessageType.ERROR, PhpBundle.message("php.web.server.validation.no.debugger.extension"),
                                       description));
          }
          else if (debugger.size() > 1) {
            final String description = PhpBundle.message("php.web.server.validation.multi.debugger.extension.description");
            messages.add(
              createMessage(PhpInfoValidationMessage.MessageType.ERROR, PhpBundle.message("php.web.server.validation.multi.debugger.extension"),
                            description));
          }
          else {
            PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(myProject).getState();
            debugger.get(0).validate(messages, state, new URL(agentPath).getHost());
          }
        }
        catch (FileSystemException e) {
          LOG.warn(e);
          // Only when the message ends in one of the two "not a file" phrasings does the subclass
          // decide what to report; it may return null to add nothing.
          String exceptionMessage = PublishUtils.getMessage(e, false);
          if (isNotAFileException(exceptionMessage)) {
            PhpInfoValidationMessage message = getMessageForNotAFileException(baseDir.getPresentableUrl(), webPath, exceptionMessage);
            if (message != null) {
              messages.add(message);
            }
          }
          else {
            messages.add(createMessage(PhpInfoValidationMessage.MessageType.FAIL,
                                       PhpBundle.message("php.web.server.validation.failed.to.execute.script", exceptionMessage)));
          }
        }
        catch (PhpWebServerValidationException e) {
          LOG.warn(e);
          messages.add(createMessage(PhpInfoValidationMessage.MessageType.FAIL, e.getShortMessage(), e.getDescription()));
          // The subclass hint is asked for with a null message because this failure carries no
          // filesystem error text.
          PhpInfoValidationMessage message = getMessageForNotAFileException(baseDir.getPresentableUrl(), webPath, null);
          if (message != null) {
            messages.add(message);
          }
        }
        catch (Exception e) {
          LOG.warn(e);
          String message = PhpBundle.message("php.web.server.validation.failed.to.execute.script", PublishUtils.getMessage(e, false));
          messages.add(createMessage(PhpInfoValidationMessage.MessageType.FAIL, message));
        }
        finally {
          // Closes only the reader; a close failure is ignored so it cannot replace the messages
          // already gathered.
          if (reader != null) {
            try {
              reader.close();
            }
            catch (IOException ignored) {
            }
          }
        }
        if (LOG.isDebugEnabled()) {
          LOG.debug("Cleaning up");
        }
        // Runs after every outcome of the request, removing the probe from the base directory.
        cleanup(baseDir, script);
      }
    };
    String title = PhpBundle.message("php.web.server.validation.process.title");
    // Runs the probe on a background thread with a cancelable progress dialog and blocks here
    // until it ends.
    boolean complete = ProgressManager.getInstance().runProcessWithProgressSynchronously(runnable, title, true, null, parentComponent);
    if (!complete) {
      // Cancel is reported by throwing rather than by returning partial messages.
      throw new ProcessCanceledException();
    }
    return messages;
  }

  /**
   * Called with the local directory, the web path and the filesystem error text, or null;
   * returning null adds no message.
   */
  @Nullable
  protected abstract PhpInfoValidationMessage getMessageForNotAFileException(@NotNull String basePath,
                                                                             @NotNull String remotePath,
                                                                             @Nullable String message);

  /**
   * Matches either of two endings of the filesystem error text.
   */
  private static boolean isNotAFileException(@NotNull String message) {
    return StringUtil.endsWith(message, "because it is a not a file.") || StringUtil.endsWith(message, "because it is not a file.");
  }

  @NotNull
  private static PhpInfoValidationMessage createMessage(@NotNull PhpInfoValidationMessage.MessageType type, @NotNull String message) {
    return new PhpInfoValidationMessage(type, message, null);
  }

  @NotNull
  private static PhpInfoValidationMessage createMessage(@NotNull PhpInfoValidationMessage.MessageType type,
                                                        @NotNull String message,
                                                        @Nullable String info) {
    return new PhpInfoValidationMessage(type, message, info);
  }

  /**
   * Returns a non-empty error text to stop validation, or null or empty to go on.
   */
  @Nullable
  protected abstract String validateWebServerConfiguration(@NotNull VirtualFile baseDir, @NotNull JComponent parentComponent);

  /**
   * Returns the web URL of the base directory, or null if it cannot be mapped.
   */
  protected abstract String getWebPathToValidationDir(@NotNull VirtualFile baseDir);

  /**
   * Writes the probe into the base directory, creating it if absent and overwriting old contents;
   * returns false after adding a FAIL message on an IOException.
   */
  protected boolean uploadScript(@NotNull final VirtualFile baseDir, @NotNull Ref<WebServerConfig.RemotePath> script,
                                 @NotNull List<PhpInfoValidationMessage> messages) {
    try {
      execute(new ThrowableRunnable<IOException>() {
        public void run() throws IOException {
          VirtualFile launcher = baseDir.findChild(SCRIPT_FILE);
          if (launcher == null) {
            launcher = baseDir.createChildData(PhpWebServerValidator.class, SCRIPT_FILE);
          }
          String fileContent = getLauncherText();

          VfsUtil.saveText(launcher, fileContent);
        }
      }, true);
      return true;
    }
    catch (IOException e) {
      messages.add(new PhpInfoValidationMessage(PhpInfoValidationMessage.MessageType.FAIL, PublishUtils.getMessage(e, false)));
      LOG.warn(e);
    }
    return false;
  }

  /**
   * Deletes the probe if it is present; an IOException is only logged, so cleanup never adds a
   * message.
   */
  protected void cleanup(@NotNull final VirtualFile baseDir, @NotNull final Ref<WebServerConfig.RemotePath> script) {
    try {
      execute(new ThrowableRunnable<IOException>() {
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

  // Runs the action in a write action on the dispatch thread, optionally waiting for it, and rethrows its IOException.
  private static void execute(final ThrowableRunnable<IOException> runnable, boolean wait) throws IOException {
    // Carries an IOException out of the nested runnables, since Runnable.run cannot throw it.
    final Ref<IOException> error = new Ref<IOException>();
    Runnable runnableInEdt = new Runnable() {
      public void run() {
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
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
    // On the dispatch thread the action runs at once, with no queueing.
    if (ApplicationManager.getApplication().isDispatchThread()) {
      runnableInEdt.run();
    }
    else if (wait) {
      // Using the progress indicator's modality state lets the action run while the modal progress
      // dialog is open instead of waiting for it to close.
      ProgressIndicator progressIndicator = ProgressManager.getInstance().getProgressIndicator();
      ApplicationManager.getApplication().invokeAndWait(runnableInEdt,
                                                        progressIndicator != null ? progressIndicator.getModalityState() : ModalityState.NON_MODAL);
    }
    else {
      // Queued only; the error check below then runs before the action does.
      ApplicationManager.getApplication().invokeLater(runnableInEdt);
    }

    // Rethrows the action's IOException in the calling thread.
    if (!error.isNull()) {
      throw error.get();
    }
  }

  /**
   * Loads the probe's PHP source from a classpath resource.
   */
  public static String getLauncherText() {
    try {
      return ResourceUtil.loadText(PhpWebServerValidator.class.getResource("/scripts/phpdebugger-validator.php"));
    }
    catch (IOException e) {
      // Rethrown unchecked, so the IOException handler in uploadScript does not turn it into a
      // message.
      throw new RuntimeException(e);
    }
  }
}
