/*
 * Answers a debugger request for a file's content. It maps the remote file name to a local file
 * and sends that file's bytes back, tagged with the request's first parameter so the reply can be
 * matched to the request.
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

  public <S extends ZendDebuggerConnection> GetFileContentFastNotificationHandler(PhpDebugProcess<S> debugProcess) {
    myDebugProcess = debugProcess;
  }

  public void onResponse(@NotNull GetFileContentFastNotification message) {
    int param = message.getParam1();
    String remoteFileName = message.getFileName();
    PhpPathMapper pathMapper = myDebugProcess.getPathMapper();
    // With no path mapper or no mapped local file, or when the read throws IOException, control
    // falls through to the empty reply at the end, so each of these cases still sends exactly one
    // reply.
    if (pathMapper != null) {
      VirtualFile localFile = pathMapper.getLocalFile(remoteFileName);
      if (localFile != null) {
        try {
          byte[] fileContent = localFile.contentsToByteArray();
          // This return keeps the empty fallback below from being sent as a second reply.
          myDebugProcess.getConnection().send(new SendFileContentNotification(param, 0, fileContent));
          return;
        } catch (IOException ignored) {
        }
      }
    }
    // The fallback reply carries the same param, so the caller can tell which request got no
    // content.
    myDebugProcess.getConnection().send(new SendFileContentNotification(param, 0, PhpDebugUtil.EMPTY_FILE_CONTENT));
  }
}
