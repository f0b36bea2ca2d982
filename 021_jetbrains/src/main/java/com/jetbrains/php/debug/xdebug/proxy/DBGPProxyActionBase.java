/*
 * Sends one DBGp request to the Xdebug proxy set in the project's settings and reports the proxy's
 * reply as an IDE notification. The action first checks the proxy settings and may open the
 * settings editor. It then asks the subclass for the request and serializes it so the progress
 * indicator can show it. A background task opens a socket, writes the request, reads one reply and
 * asks the subclass to turn it into a ResponseResult, which selects an info or an error
 * notification.
 */
package com.jetbrains.php.debug.xdebug.proxy;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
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
  private static final Logger LOG = Logger.getInstance(DBGPProxyActionBase.class.getName());
  protected static final String NOTIFICATION_GROUP_ID = "DBGP Proxy";
  protected static final String PROGRESS_TASK_TITLE = PhpBundle.message("dbgp.proxy");

  protected DBGPProxyActionBase(final String text, @Nullable final String description, @Nullable final Icon icon) {
    super(text, description, icon);
  }

  @Override
  public void update(final AnActionEvent e) {
    final Project project = e.getProject();
    // Settings and notifications are per project, so without an open project the action is greyed
    // out.
    e.getPresentation().setEnabled(project != null);
  }

  @Override
  public void actionPerformed(final AnActionEvent event) {
    final Project project = event.getProject();
    if (project == null) {
      return;
    }
    actionPerformed(project);
  }

  /**
   * Invalid settings do not abort at once: the settings editor is opened, and the request is sent
   * only if PhpUiUtil.editConfigurable returns true.
   */
  private void actionPerformed(@NotNull final Project project) {
    boolean allowAction = true;
    try {
      DBGPProxyConfigurable.validate(project, true);
    }
    catch (final ConfigurationException e) {
      final DBGPProxyConfigurable configurable = new DBGPProxyConfigurable(project, true);
      allowAction = PhpUiUtil.editConfigurable(project, configurable);
    }

    if (allowAction) {
      actionPerformedAndConfigurationValid(project);
    }
  }

  private void actionPerformedAndConfigurationValid(@NotNull final Project project) {
    // Host, key and port are copied into locals here, so the background runnable uses the values
    // read at this moment.
    final DBGPProxySettings.State xdebugProxySettings = DBGPProxySettings.getInstance(project).getState();
    final String proxyHost = xdebugProxySettings.getProxyHost();
    final String ideKey = xdebugProxySettings.getIdeKey();
    final int proxyPort = xdebugProxySettings.getProxyPort();

    // The subclass builds the request on the calling thread, before the background task starts.
    final DbgpOutputMessage request = createOutputMessage(project);

    // This text is only shown as the indicator's second line; the request itself is written again
    // to the socket later. An IOException here leaves the text partial or empty, and the request
    // is still sent.
    final StringWriter stringWriter = new StringWriter();
    try {
      request.serialize(stringWriter);
    }
    catch (final IOException ignore) {
    }

    // Runs inside the background task: one socket per request, one write and one read, and the
    // socket is closed in finally on every path.
    final Runnable runnable = new Runnable() {
      public void run() {
        Socket socket = null;
        try {
          socket = new Socket(proxyHost, proxyPort);

          final XdebugConnection.MyOutputWriter output = new XdebugConnection.MyOutputWriter(socket.getOutputStream());
          output.write(request);

          final InputStream inputStream = socket.getInputStream();
          final InputReader<DbgpInputMessage> reader = new InputReader<DbgpInputMessage>() {
            public DbgpInputMessage read() throws IOException {
              return DbgpUtil.readMessageFromProxyServer(inputStream);
            }
          };
          // Exactly one reply message is read; anything the proxy sends after it is dropped when
          // the socket closes.
          final DbgpInputMessage inputMessage = reader.read();
          final ResponseResult responseResult = createResponseResult(inputMessage);
          final String message = responseResult.getMessage();
          if (LOG.isDebugEnabled()) {
            LOG.debug(message);
          }
          if (responseResult.isSuccess()) {
            showInfoNotification(project, message);
          }
          else {
            // If the error result carries no message (for example from
            // createErrorResponseResult()), this localized text naming the IDE key is shown
            // instead.
            final String predefinedMessage = PhpBundle.message("dbgp.proxy.ide.register.error", ideKey);
            showErrorNotification(project, StringUtil.notNullize(message, predefinedMessage));
          }
        }
        catch (final UnknownHostException e) {
          if (LOG.isDebugEnabled()) {
            LOG.debug(e);
          }
          showErrorNotification(project, PhpBundle.message("dbgp.proxy.cannot.connect.to.host", proxyHost));
        }
        catch (final IOException e) {
          if (LOG.isDebugEnabled()) {
            LOG.debug(e);
          }
          showErrorNotification(project, PhpBundle.message("dbgp.proxy.cannot.connect.to.xdebug.proxy", proxyHost,
                                                           String.valueOf(proxyPort)));
        }
        finally {
          if (socket != null) {
            try {
              socket.close();
            }
            catch (final IOException e2) {
              if (LOG.isDebugEnabled()) {
                LOG.debug(e2);
              }
            }
          }
        }
      }
    };
    // The false argument makes the task non-cancellable, so the indicator cannot interrupt a
    // blocking connect or read.
    ProgressManager.getInstance().run(new Task.Backgroundable(project, PROGRESS_TASK_TITLE, false) {
      public void run(@NotNull final ProgressIndicator indicator) {
        indicator.setText(PhpBundle.message("dbgp.proxy.sending.request.to.xdebug.proxy"));
        indicator.setText2(stringWriter.toString());
        runnable.run();
      }
    });
  }

  /**
   * Called on the background thread with the proxy's single reply; the returned result chooses the
   * notification type and text.
   */
  @NotNull
  protected abstract ResponseResult createResponseResult(@NotNull DbgpInputMessage inputMessage);

  /**
   * Supplies the request written to the proxy; it must be serializable, since it is serialized
   * both for display and for the socket.
   */
  @NotNull
  protected abstract DbgpOutputMessage createOutputMessage(@NotNull Project project);

  /**
   * Both notification helpers log at debug level and post under the same group and title; they
   * differ only in notification type.
   */
  protected static void showInfoNotification(@NotNull final Project project, @NotNull final String message) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(message);
    }
    Notifications.Bus.notify(new Notification(NOTIFICATION_GROUP_ID, PhpBundle.message("dbgp.proxy"), message, NotificationType.INFORMATION),
                             project);
  }

  protected static void showErrorNotification(@NotNull final Project project, @NotNull final String message) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(message);
    }
    Notifications.Bus.notify(new Notification(NOTIFICATION_GROUP_ID, PhpBundle.message("dbgp.proxy"), message, NotificationType.ERROR),
                             project);
  }

  /**
   * Outcome of a proxy exchange; it has no setters, so it does not change after construction.
   * Success results require a message, while error results may carry null, which the caller
   * replaces with a default.
   */
  protected static class ResponseResult {
    private boolean mySuccess;
    private String myMessage;

    public static ResponseResult createSuccessResponseResult(@NotNull final String message) {
      return new ResponseResult(true, message);
    }

    public static ResponseResult createErrorResponseResult(@Nullable final String message) {
      return new ResponseResult(false, message);
    }

    public static ResponseResult createErrorResponseResult() {
      return new ResponseResult(false, null);
    }

    private ResponseResult(final boolean success, @Nullable final String message) {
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
