/*
 * Answers a debugger request for a file's content. It maps the remote file name to a local file
 * and sends that file's bytes back, tagged with the request's first parameter so the reply can be
 * paired with the request.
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
   * Zero-length payload, shared by every reply that cannot supply the file.
   */
  private static final byte[] EMPTY_FILE_CONTENT = new byte[0];

  private final PhpDebugProcess<? extends ZendDebuggerConnection> myDebugProcess;

  public <S extends ZendDebuggerConnection> GetFileContentNotificationHandler(PhpDebugProcess<S> debugProcess) {
    myDebugProcess = debugProcess;
  }

  public void onResponse(@NotNull GetFileContentNotification message) {
    int param = message.getParam1();
    String remoteFileName = message.getFileName();
    PhpPathMapper pathMapper = myDebugProcess.getPathMapper();
    // A missing mapper, an unmapped file or a failed read all fall through to the empty reply
    // below, so the request is never left unanswered.
    if (pathMapper != null) {
      VirtualFile localFile = pathMapper.getLocalFile(remoteFileName);
      if (localFile != null) {
        try {
          byte[] fileContent = localFile.contentsToByteArray();
          // Returning here keeps the empty fallback from being sent as a second reply.
          myDebugProcess.getConnection().send(new SendFileContentNotification(param, 0, fileContent));
          return;
        } catch (IOException ignored) {
        }
      }
    }
    myDebugProcess.getConnection().send(new SendFileContentNotification(param, 0, EMPTY_FILE_CONTENT));
  }
}
