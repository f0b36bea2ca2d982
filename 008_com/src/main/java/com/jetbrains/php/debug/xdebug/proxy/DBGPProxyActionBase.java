/*
 * Base for IDE actions that send one DBGp command to a proxy server and report its reply as a
 * notification. On invocation it checks the proxy settings and opens the settings editor if they
 * are invalid. It then reads the host, port and IDE key and has the subclass build the request. A
 * background task connects, writes the request, reads one reply and passes it to the subclass's
 * createResponseResult. The result, or any connection failure, becomes an information or error
 * notification, and the socket is closed at the end.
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

  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.debug.xdebug.proxy.DBGPProxyActionBase");

  protected static final String NOTIFICATION_GROUP_ID = "DBGP Proxy";

  protected static final String PROGRESS_TASK_TITLE = PhpBundle.message("dbgp.proxy");

  protected DBGPProxyActionBase(String text, @Nullable String description, @Nullable Icon icon) {
    super(text, description, icon);
  }

  @Override
  public void update(AnActionEvent e) {
    // The action needs a project to read settings and show notifications, so it is disabled
    // without one.
    e.getPresentation().setEnabled(e.getProject() != null);
  }

  @Override
  public void actionPerformed(AnActionEvent event) {
    final Project project = event.getProject();
    if (project == null) {
      return;
    }
    actionPerformed(project);
  }

  private void actionPerformed(@NotNull Project project) {
    boolean allowAction = true;
    try {
      DBGPProxyConfigurable.validate(project, true);
    } catch (ConfigurationException e) {
      // Invalid settings open the settings editor, and the value it returns decides whether the
      // request is still sent.
      allowAction = PhpUiUtil.editConfigurable(project, new DBGPProxyConfigurable(project, true));
    }
    if (allowAction) {
      actionPerformedAndConfigurationValid(project);
    }
  }

  private void actionPerformedAndConfigurationValid(@NotNull final Project project) {
    // Settings are read once here and held in final locals, so the background task uses these
    // values even if the settings change while it runs.
    final DBGPProxySettings.State xdebugProxySettings = DBGPProxySettings.getInstance(project).getState();
    final String host = xdebugProxySettings.getProxyHost();
    final String ideKey = xdebugProxySettings.getIdeKey();
    final int port = xdebugProxySettings.getProxyPort();
    final DbgpOutputMessage request = createOutputMessage(project);
    final StringWriter stringWriter = new StringWriter();
    // The request is serialized here only to show its text in the progress indicator; the request
    // object itself is written to the socket later. If serialization fails, the indicator shows
    // whatever text was produced.
    try {
      request.serialize(stringWriter);
    } catch (IOException e1) {
      // ignore
    }
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // Stays null until the connection succeeds, so the finally block closes only a socket that
        // was opened.
        Socket socket = null;
        try {
          socket = new Socket(host, port);
          XdebugConnection.MyOutputWriter w = new XdebugConnection.MyOutputWriter(socket.getOutputStream());
          w.write(request);
          final InputStream inputStream = socket.getInputStream();
          final InputReader<DbgpInputMessage> reader = new InputReader<DbgpInputMessage>() {
            @Override
            public DbgpInputMessage read() throws IOException {
              return DbgpUtil.readMessageFromProxyServer(inputStream);
            }
          };
          // Exactly one reply is read per request; the connection is then closed.
          final DbgpInputMessage inputMessage = reader.read();
          final ResponseResult responseResult = createResponseResult(inputMessage);
          final String message = responseResult.getMessage();
          if (LOG.isDebugEnabled()) {
            LOG.debug(message);
          }
          if (responseResult.isSuccess()) {
            showInfoNotification(project, message);
          } else {
            // An error result without a message falls back to a generic text that names the IDE
            // key.
            showErrorNotification(project, StringUtil.notNullize(message, PhpBundle.message("dbgp.proxy.ide.register.error", ideKey)));
          }
        } catch (UnknownHostException e) {
          if (LOG.isDebugEnabled()) {
            LOG.debug(e);
          }
          showErrorNotification(project, PhpBundle.message("dbgp.proxy.cannot.connect.to.host", host));
        } catch (IOException e) {
          if (LOG.isDebugEnabled()) {
            LOG.debug(e);
          }
          showErrorNotification(project, PhpBundle.message("dbgp.proxy.cannot.connect.to.xdebug.proxy", host, String.valueOf(port)));
        } finally {
          if (socket != null) {
            try {
              socket.close();
            }
            catch (IOException e) {
              // A failure while closing is only logged, so it cannot replace the notification
              // already shown.
              if (LOG.isDebugEnabled()) {
                LOG.debug(e);
              }
            }
          }
        }
      }
    };

    // The third argument makes the task non-cancellable, so the indicator has no cancel button
    // while the socket work runs.
    ProgressManager.getInstance().run(new Task.Backgroundable(project, PROGRESS_TASK_TITLE, false) {
        @Override
        public void run(@NotNull ProgressIndicator indicator) {
          indicator.setText(PhpBundle.message("dbgp.proxy.sending.request.to.xdebug.proxy"));
          indicator.setText2(stringWriter.toString());
          runnable.run();
        }
    });
  }

  /**
   * Must return a non-null result; a null message on an error result is allowed and replaced by
   * the default text.
   */
  @NotNull
  protected abstract ResponseResult createResponseResult(@NotNull DbgpInputMessage inputMessage);

  /**
   * Called on the invoking thread before the background task starts, so it must not block on
   * network work.
   */
  @NotNull
  protected abstract DbgpOutputMessage createOutputMessage(@NotNull Project project);

  /**
   * Both notification methods share the same group id and title and differ only in notification
   * type.
   */
  protected static void showInfoNotification(@NotNull Project project, @NotNull String message) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(message);
    }
    Notifications.Bus.notify(new Notification(NOTIFICATION_GROUP_ID,
                                              PhpBundle.message("dbgp.proxy"), message, NotificationType.INFORMATION), project);
  }

  protected static void showErrorNotification(@NotNull Project project, @NotNull String message) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(message);
    }
    Notifications.Bus.notify(new Notification(NOTIFICATION_GROUP_ID,
                                                  PhpBundle.message("dbgp.proxy"), message, NotificationType.ERROR), project);
  }

  /**
   * Holds the outcome of one proxy reply. Its fields are set only in the constructor. A success
   * always carries a message, while an error may carry none.
   */
  protected static class ResponseResult {

    private boolean mySuccess;

    private String myMessage;

    public static ResponseResult createSuccessResponseResult(@NotNull String message) {
      return new ResponseResult(true, message);
    }

    public static ResponseResult createErrorResponseResult(@Nullable String message) {
      return new ResponseResult(false, message);
    }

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
