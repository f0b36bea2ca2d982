// Stand-in for the deployment plugin's PublishUtils: after a failed sign-in the IDE asks for new
// credentials; no dialog is shown here.
package com.jetbrains.plugins.webDeployment;

import org.apache.commons.vfs2.FileSystemException;

public final class PublishUtils {
  private PublishUtils() {
  }

  public static void showLoginDialogAfterAuthFail(FileSystemException e, Object server) {
  }
}
