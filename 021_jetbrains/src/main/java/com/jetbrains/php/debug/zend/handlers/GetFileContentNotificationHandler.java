/*
 * Replies to a debugger request for file content: the remote name is mapped to a local file
 * through the debug process's path mapper, and its bytes are read and sent back with the request
 * id. A missing mapper, an unmapped name or an IOException while reading each lead to a reply with
 * a zero-length array instead, so a reply is sent in every case.
 */
package com.jetbrains.php.debug.zend.handlers;

import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.connection.InputHandler;
import com.jetbrains.php.debug.zend.connection.ZendDebuggerConnection;
import com.jetbrains.php.debug.zend.messages.GetFileContentNotification;
import com.jetbrains.php.debug.zend.messages.SendFileContentNotification;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class GetFileContentNotificationHandler extends InputHandler<GetFileContentNotification> {
  /**
   * Zero-length payload shared by the fallback replies of all instances.
   */
  private static final byte[] EMPTY_FILE_CONTENT = new byte[0];
  private final PhpDebugProcess<? extends ZendDebuggerConnection> myDebugProcess;

  public <S extends ZendDebuggerConnection>GetFileContentNotificationHandler(PhpDebugProcess<S> debugProcess) {
    myDebugProcess = debugProcess;
  }

  @Override
  public void onResponse(@NotNull final GetFileContentNotification notification) {
    final int requestId = notification.getParam1();
    final String remoteFileName = notification.getFileName();

    final PhpPathMapper pathMapper = myDebugProcess.getPathMapper();

    if (pathMapper != null) {
      final VirtualFile localFile = pathMapper.getLocalFile(remoteFileName);

      if (localFile != null) {
        try {
          final byte[] fileContent = localFile.contentsToByteArray();

          myDebugProcess.getConnection().send(new SendFileContentNotification(requestId, 0, fileContent));
          // Skips the empty fallback once the real content has been sent.
          return;
        }
        catch (IOException e) {
        }
      }
    }

    myDebugProcess.getConnection().send(new SendFileContentNotification(requestId, 0, EMPTY_FILE_CONTENT));
  }
}
