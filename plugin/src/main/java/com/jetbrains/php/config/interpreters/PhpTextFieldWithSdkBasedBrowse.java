/*
 * A text field whose browse button follows the SDK data. For remote data, the button shows only
 * when remote credentials are usable, and it then opens the remote manager's browser; local or
 * absent data gets a standard file chooser.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.ext.CaseCollector;
import com.jetbrains.php.run.remote.PhpInvalidSdkTypeException;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTextFieldWithSdkBasedBrowse extends TextFieldWithBrowseButton {
  private static final Logger LOG = Logger.getInstance(PhpTextFieldWithSdkBasedBrowse.class);

  public void init(@Nullable Project project,
                   @Nullable PhpSdkAdditionalData sdkData,
                   @NotNull String title,
                   boolean withFiles,
                   boolean withFolders) {
    // Hidden only for remote data that cannot use remote credentials.
    boolean canBrowse = !(sdkData instanceof RemoteSdkAdditionalData) ||
                        CaseCollector.useRemoteCredentials((RemoteSdkAdditionalData)sdkData);
    getButton().setVisible(canBrowse);
    if (sdkData instanceof RemoteSdkAdditionalData) {
      if (CaseCollector.useRemoteCredentials((RemoteSdkAdditionalData)sdkData)) {
        try {
          PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
          if (manager != null) {
            // Asks for folder-only browsing when folders but not files are selectable. Without a
            // manager, the button stays visible but gets no action.
            addActionListener(
              manager.createRemoteBrowserAction(project, sdkData, title, getTextField(), !withFiles && withFolders));
          }
        }
        catch (PhpInvalidSdkTypeException e) {
          // A rejected SDK type leaves the button visible but without a listener.
          LOG.warn("Can not create browse action for sdk");
        }
      }
    } else {
      // Picks single files or folders as requested, with jars and multiple selection off.
      addBrowseFolderListener(null, null, project, new FileChooserDescriptor(withFiles, withFolders, false, false, false, false));
    }
  }
}
