package com.jetbrains.php.run.deploymentAware;

import com.jetbrains.plugins.remotesdk.CredentialsDeployable;
import com.jetbrains.plugins.webDeployment.ui.ServerBrowserDialog;

import java.awt.Component;

import org.jetbrains.annotations.NotNull;

/**
 * Lets the user pick a file or folder on the host of a deployment target.
 */
public final class PhpRemoteBrowserUtil {
  private PhpRemoteBrowserUtil() {
  }

  /**
   * Shows the browser at {@code initialPath}; the caller reads the choice from the dialog once it is
   * closed with OK.
   */
  @NotNull
  public static ServerBrowserDialog showBrowseRemoteDialog(@NotNull String title,
                                                           @NotNull Component parent,
                                                           @NotNull String initialPath,
                                                           boolean foldersOnly,
                                                           @NotNull CredentialsDeployable deployable) {
    ServerBrowserDialog dialog = new ServerBrowserDialog(parent, deployable, initialPath, foldersOnly);
    dialog.setTitle(title);
    dialog.show();
    return dialog;
  }
}
