/*
 * Forwards each ready notification from the debugger, with its file name and line number, to
 * ZendDebuggerDriver.onReady together with the debug process this handler was built for.
 */
package com.jetbrains.php.debug.zend.handlers;

import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.connection.InputHandler;
import com.jetbrains.php.debug.zend.connection.ZendDebuggerConnection;
import com.jetbrains.php.debug.zend.debugger.ZendDebuggerDriver;
import com.jetbrains.php.debug.zend.messages.ReadyNotification;

import org.jetbrains.annotations.NotNull;

public class ReadyNotificationHandler extends InputHandler<ReadyNotification> {

  private final PhpDebugProcess<ZendDebuggerConnection> myDebugProcess;

  public ReadyNotificationHandler(PhpDebugProcess<ZendDebuggerConnection> debugProcess) {
    myDebugProcess = debugProcess;
  }

  @Override
  public void onResponse(@NotNull ReadyNotification response) {
    // No state is kept, so each notification is handled on its own.
    ZendDebuggerDriver.onReady(myDebugProcess, response.getFilename(), response.getLineNumber());
  }
}
