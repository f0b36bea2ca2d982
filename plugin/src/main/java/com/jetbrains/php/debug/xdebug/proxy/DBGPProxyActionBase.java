/*
 * Holds the shared flow for actions that send one DBGp message to a configured proxy and report
 * the single reply as a notification. Triggering the action first validates the proxy settings and
 * may open the settings dialog. It then asks the subclass for a request and runs a background
 * task. That task opens a socket to the proxy host and port, writes the request, reads one reply,
 * and lets the subclass turn it into a ResponseResult. Connection and I/O failures become error
 * notifications, and the socket is closed in every case.
 */
package com.jetbrains.php.debug.xdebug.proxy;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.connection.InputReader;
import com.jetbrains.php.debug.xdebug.connection.XdebugConnection;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpInputMessage;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpOutputMessage;
import com.jetbrains.php.ui.PhpUiUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DBGPProxyActionBase extends AnAction {

  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.debug.xdebug.proxy.DBGPProxyActionBase");
  protected static final String NOTIFICATION_GROUP_ID = "DBGP Proxy";
  protected static final String PROGRESS_TASK_TITLE = PhpBundle.message("dbgp.proxy");

  protected DBGPProxyActionBase(String text, @Nullable String description, @Nullable Icon icon) {
    super(text, description, icon);
  }

  @Override
  public void update(AnActionEvent e) {
    final Presentation presentation = e.getPresentation();
    // Enabled only with a project, matching the null guard in actionPerformed.
    presentation.setEnabled(e.getProject() != null);
  }

  @Override
  public void actionPerformed(AnActionEvent event) {
    final Project project = event.getProject();

    if (project == null) {
      return;
    }

    actionPerformed(project);
  }

  private void actionPerformed(@NotNull final Project project) {
    boolean allowAction = true;
    try {
      // Invalid settings throw ConfigurationException. The settings dialog then opens, and the
      // action continues only if editConfigurable returns true.
      DBGPProxyConfigurable.validate(project, true);
    }
    catch (ConfigurationException e) {
      allowAction = PhpUiUtil.editConfigurable(project, new DBGPProxyConfigurable(project, true));
    }
    if (allowAction) {
      actionPerformedAndConfigurationValid(project);
    }
  }

  private void actionPerformedAndConfigurationValid(@NotNull final Project project) {
    // Settings and the request are captured here, before the background task starts, so the task
    // uses these values even if settings change meanwhile.
    final DBGPProxySettings.State xdebugProxySettings = DBGPProxySettings.getInstance(project).getState();

    final String host = xdebugProxySettings.getProxyHost();
    final String ideKey = xdebugProxySettings.getIdeKey();
    final int port = xdebugProxySettings.getProxyPort();

    final DbgpOutputMessage request = createOutputMessage(project);

    // This serialized text is used only as the second progress line. The socket write goes
    // separately through MyOutputWriter.
    final StringWriter stringWriter = new StringWriter();
    try {
      request.serialize(stringWriter);
    }
    catch (IOException ignore) {
      // Does not occur
    }

    final Runnable runnable = () -> {
      Socket socket = null;
      try {
        // The constructor both resolves the host and connects. An unresolvable name raises
        // UnknownHostException, which must be caught before the broader IOException because it is
        // a subclass of it.
        socket = new Socket(host, port);
        final XdebugConnection.MyOutputWriter writer = new XdebugConnection.MyOutputWriter(socket.getOutputStream());
        writer.write(request);

        final InputStream inputStream = socket.getInputStream();
        final InputReader<DbgpInputMessage> inputReader = new InputReader<DbgpInputMessage>() {
          @Override
          public DbgpInputMessage read() throws IOException {
            return DbgpUtil.readMessageFromProxyServer(inputStream);
          }
        };
        // Exactly one reply is read per action; there is no retry or loop.
        final DbgpInputMessage response = inputReader.read();
        final ResponseResult responseResult = createResponseResult(response);
        final String message = responseResult.getMessage();

        if (LOG.isDebugEnabled()) {
          LOG.debug(message);
        }

        if (responseResult.isSuccess()) {
          showInfoNotification(project, message);
        }
        else {
          // A null message from the subclass is replaced by a generic registration error that
          // names the configured IDE key.
          showErrorNotification(
            project,
            StringUtil.notNullize(message, PhpBundle.message("dbgp.proxy.ide.register.error", ideKey))
          );
        }
      }
      catch (final UnknownHostException e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug(e);
        }
        showErrorNotification(project, PhpBundle.message("dbgp.proxy.cannot.connect.to.host", host));
      }
      catch (IOException e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug(e);
        }
        final String stringPort = String.valueOf(port);
        showErrorNotification(project, PhpBundle.message("dbgp.proxy.cannot.connect.to.xdebug.proxy", host, stringPort));
      }
      finally {
        // The socket stays null when the constructor threw, so there is nothing to close. Close
        // failures are only logged.
        if (socket != null) {
          try {
            socket.close();
          }
          catch (IOException e) {
            if (LOG.isDebugEnabled()) {
              LOG.debug(e);
            }
          }
        }
      }
    };

    // The false flag makes the task non-cancellable. The network work runs off the calling thread
    // inside this task.
    ProgressManager.getInstance().run(new Task.Backgroundable(project, PROGRESS_TASK_TITLE, false) {
      @Override
      public void run(@NotNull final ProgressIndicator indicator) {
        indicator.setText(PhpBundle.message("dbgp.proxy.sending.request.to.xdebug.proxy"));
        indicator.setText2(stringWriter.toString());
        runnable.run();
      }
    });
  }

  @NotNull
  protected abstract ResponseResult createResponseResult(@NotNull DbgpInputMessage inputMessage);

  @NotNull
  protected abstract DbgpOutputMessage createOutputMessage(@NotNull Project project);

  /**
   * Logs the message at debug level and posts it to the "DBGP Proxy" notification group; the error
   * variant below differs only in notification type.
   */
  protected static void showInfoNotification(@NotNull Project project, @NotNull String message) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(message);
    }

    Notifications.Bus.notify(new Notification(
      NOTIFICATION_GROUP_ID,
      PhpBundle.message("dbgp.proxy"),
      message,
      NotificationType.INFORMATION
    ), project);
  }

  protected static void showErrorNotification(@NotNull Project project, @NotNull String message) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(message);
    }

    Notifications.Bus.notify(new Notification(
      NOTIFICATION_GROUP_ID,
      PhpBundle.message("dbgp.proxy"),
      message,
      NotificationType.ERROR
    ), project);
  }

  /**
   * Immutable outcome of interpreting a reply. Success results carry a non-null message by
   * annotation, while error results may carry null, which the caller then replaces with default
   * text.
   */
  protected static class ResponseResult {
    private final boolean mySuccess;
    private final String myMessage;

    public static ResponseResult createSuccessResponseResult(@NotNull String message) {
      return new ResponseResult(true, message);
    }

    public static ResponseResult createErrorResponseResult(@Nullable String message) {
      return new ResponseResult(false, message);
    }

    /**
     * Same as passing null to the one-argument form.
     */
    public static ResponseResult createErrorResponseResult() {
      return new ResponseResult(false, null);
    }

    private ResponseResult(boolean success, @Nullable String message) {
      mySuccess = success;
      myMessage = message;
    }

    public boolean isSuccess() {
      return mySuccess;
    }

    @Nullable
    public String getMessage() {
      return myMessage;
    }
  }
}
