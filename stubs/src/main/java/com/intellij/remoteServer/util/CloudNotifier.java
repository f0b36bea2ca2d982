// Stand-in for the IDE platform's CloudNotifier: balloon messages about a remote server (written to
// the log here).
package com.intellij.remoteServer.util;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.ui.MessageType;

public class CloudNotifier {
  private static final Logger LOG = Logger.getInstance(CloudNotifier.class);
  private final String myNotificationDisplayId;

  public CloudNotifier(String notificationDisplayId) {
    myNotificationDisplayId = notificationDisplayId;
  }

  public void showMessage(String message, MessageType messageType) {
    LOG.info(myNotificationDisplayId + " " + messageType + ": " + message);
  }
}
