/*
 * Answers a debugger request for a file's content by mapping the remote file name to a local file
 * through the debug process's path mapper and sending its bytes back, tagged with the request id.
 * If the file cannot be mapped or read, a reply is still sent, carrying PhpDebugUtil's
 * EMPTY_FILE_CONTENT instead, so every request gets exactly one answer.
 */
package com.jetbrains.php.debug.zend.handlers;

import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.connection.InputHandler;
import com.jetbrains.php.debug.zend.connection.ZendDebuggerConnection;
import com.jetbrains.php.debug.zend.messages.GetFileContentFastNotification;
import com.jetbrains.php.debug.zend.messages.SendFileContentNotification;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class GetFileContentFastNotificationHandler extends InputHandler<GetFileContentFastNotification> {
  private final PhpDebugProcess<? extends ZendDebuggerConnection> myDebugProcess;

  public <S extends ZendDebuggerConnection>GetFileContentFastNotificationHandler(PhpDebugProcess<S> debugProcess) {
    myDebugProcess = debugProcess;
  }

  @Override
  public void onResponse(@NotNull final GetFileContentFastNotification notification) {
    // param1 carries the request id, which is echoed in whichever reply is sent below.
    final int requestId = notification.getParam1();
    final String remoteFileName = notification.getFileName();

    final PhpPathMapper pathMapper = myDebugProcess.getPathMapper();

    if (pathMapper != null) {
      final VirtualFile localFile = pathMapper.getLocalFile(remoteFileName);

      if (localFile != null) {
        try {
          final byte[] fileContent = localFile.contentsToByteArray();

          myDebugProcess.getConnection().send(new SendFileContentNotification(requestId, 0, fileContent));
          // Returning here keeps the fallback reply below from going out as a second answer.
          return;
        }
        catch (IOException e) {
        }
      }
    }

    // Reached when there is no path mapper, the name maps to no local file, or reading it throws
    // IOException.
    myDebugProcess.getConnection().send(new SendFileContentNotification(requestId, 0, PhpDebugUtil.EMPTY_FILE_CONTENT));
  }
}
