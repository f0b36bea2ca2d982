/*
 * Runs a Zend Debugger session through to the end without the user stepping. Each handler answers
 * one notification so the script keeps running: Ready is answered with Go, each file is allowed to
 * proceed, and file-content requests get empty content. At script end, the myCollectInfo flag
 * decides between ScriptEndNotificationHandler and an immediate session close. start sends the
 * StartRequest that opens the exchange, so the handlers need to be registered for its replies to
 * be answered.
 */
package com.jetbrains.php.debug.zend.connection;

import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.connection.InputHandler;
import com.jetbrains.php.debug.connection.PhpDebugConnectionDetacher;
import com.jetbrains.php.debug.zend.handlers.ScriptEndNotificationHandler;
import com.jetbrains.php.debug.zend.messages.ContinueProcessFileNotification;
import com.jetbrains.php.debug.zend.messages.GetFileContentFastNotification;
import com.jetbrains.php.debug.zend.messages.GetFileContentNotification;
import com.jetbrains.php.debug.zend.messages.GoRequest;
import com.jetbrains.php.debug.zend.messages.ReadyNotification;
import com.jetbrains.php.debug.zend.messages.ScriptEndNotification;
import com.jetbrains.php.debug.zend.messages.SendFileContentNotification;
import com.jetbrains.php.debug.zend.messages.SessionCloseNotification;
import com.jetbrains.php.debug.zend.messages.StartProcessFileNotification;
import com.jetbrains.php.debug.zend.messages.StartRequest;

import org.jetbrains.annotations.NotNull;

public class ZendDebuggerConnectionDetacher extends PhpDebugConnectionDetacher<ZendDebuggerConnection> {
  /**
   * Chooses the script-end behaviour registered in registerHandlers; it is fixed at construction.
   */
  private final boolean myCollectInfo;

  public ZendDebuggerConnectionDetacher(@NotNull final ZendDebuggerConnection connection,
                                        boolean collectInfo) {
    super(connection);

    myCollectInfo = collectInfo;
  }

  @Override
  protected void registerHandlers() {
    final ZendDebuggerConnection connection = getConnection();
    connection.registerClassHandler(ReadyNotification.class, new InputHandler<ReadyNotification>() {
      @Override
      public void onResponse(@NotNull final ReadyNotification response) {
        // GoRequest is sent with a null callback, so no response handling is attached.
        connection.send(new GoRequest(), null);
      }
    });

    connection.registerClassHandler(StartProcessFileNotification.class, new InputHandler<StartProcessFileNotification>() {
      @Override
      public void onResponse(@NotNull final StartProcessFileNotification response) {
        // Every file is allowed to continue at once, so no breakpoints are honoured.
        connection.send(new ContinueProcessFileNotification());
      }
    });

    connection.registerClassHandler(GetFileContentNotification.class, new InputHandler<GetFileContentNotification>() {
      @Override
      public void onResponse(@NotNull final GetFileContentNotification response) {
        // The reply carries the request's first parameter unchanged, a size of 0 and the shared
        // empty content, so no real source is served.
        connection.send(new SendFileContentNotification(response.getParam1(), 0, PhpDebugUtil.EMPTY_FILE_CONTENT));
      }
    });

    connection.registerClassHandler(GetFileContentFastNotification.class, new InputHandler<GetFileContentFastNotification>() {
      @Override
      public void onResponse(@NotNull final GetFileContentFastNotification response) {
        // The fast variant is answered exactly like the plain request.
        connection.send(new SendFileContentNotification(response.getParam1(), 0, PhpDebugUtil.EMPTY_FILE_CONTENT));
      }
    });

    connection.registerClassHandler(ScriptEndNotification.class, new ScriptEndNotificationHandler(connection));

    // With info collection on, ScriptEndNotificationHandler deals with the end of the script.
    // Otherwise the session is closed straight away with SessionCloseNotification.
    if (myCollectInfo) {
      connection.registerClassHandler(ScriptEndNotification.class, new ScriptEndNotificationHandler(connection));
    } else {
      connection.registerClassHandler(ScriptEndNotification.class, new InputHandler<ScriptEndNotification>() {
        @Override
        public void onResponse(@NotNull final ScriptEndNotification response) {
          connection.send(new SessionCloseNotification());
        }
      });
    }
  }

  @Override
  protected void start() {
    // Sent with a null callback, so any replies are handled only through the class handlers
    // registered above.
    getConnection().send(new StartRequest(), null);
  }
}
