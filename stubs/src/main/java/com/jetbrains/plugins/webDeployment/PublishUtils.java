// Stand-in for the deployment plugin's PublishUtils: after a failed sign-in the IDE asks for new
// credentials; no dialog is shown here.
package com.jetbrains.plugins.webDeployment;

import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

public final class PublishUtils {
  private PublishUtils() {
  }

  public static void showLoginDialogAfterAuthFail(FileSystemException e, Object server) {
  }

  /** The text for a failure, the cause's message first. */
  public static String getMessage(Throwable e, boolean full) {
    Throwable t = e;
    while (t.getMessage() == null && t.getCause() != null) t = t.getCause();
    return t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
  }

  /** Opens a web address as a file object, to read the page; the stand-in makes no web requests. */
  public static FileObject openUrl(String url, int timeout) throws FileSystemException {
    throw new FileSystemException("Web requests are not made here: " + url);
  }

  /** Asks for the server's missing credentials; no sign-in is made here, so they are never ensured. */
  public static boolean ensureAuthSpecified(WebServerConfig server, javax.swing.JComponent parent, boolean silent) {
    return false;
  }

  /** Connects to a deployment server to check its settings; none can be reached here. */
  public static void testConnection(WebServerConfig server, javax.swing.JComponent parent, String title, boolean silent) throws FileSystemException {
    throw new FileSystemException("Deployment servers cannot be reached here");
  }
}
