/*
 * Builds the settings panel for running Behat through a configured PHP interpreter, stacking an
 * interpreter context form above the inherited Behat form. The interpreter's additional data is
 * looked up once, in the constructor, from the settings' interpreter id. That stored value decides
 * whether path fields browse the remote host or the local disk. createComponent passes the outer
 * panel to the context form's init before placing that form's component. disposeUIResources then
 * releases the context form.
 */
package com.jetbrains.php.behat;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Disposer;
import com.intellij.remote.RemoteCredentials;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.util.AsyncProducer;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.remote.PhpRemoteCredentialsProducer;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.php.remote.interpreter.ui.PhpRemoteInterpreterContextForm;
import com.jetbrains.plugins.remotesdk.ui.RemoteBrowseActionListener;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

class BehatByInterpreterConfigurableForm extends BehatConfigurableForm<BehatByInterpreterSettings> {
  protected PhpRemoteInterpreterContextForm<BehatByInterpreterSettings> myContextConfigurationForm;
  private PhpSdkAdditionalData myRemoteSdkAdditionalData;

  public BehatByInterpreterConfigurableForm(@NotNull Project project, @NotNull BehatByInterpreterSettings settings) {
    super(project, settings);
    // Kept in a field because addBrowseFolderListener reads it to choose the browse behaviour; a
    // later change of interpreter id in the settings does not update it.
    myRemoteSdkAdditionalData = PhpInterpretersManagerImpl.getInstance(project).findInterpreterDataById(settings.getInterpreterId());
    myContextConfigurationForm = new PhpRemoteInterpreterContextForm<BehatByInterpreterSettings>(myProject);
  }

  @NotNull
  @Override
  public JComponent createComponent() {
    final JPanel mainPanel = new JPanel(new BorderLayout());

    myContextConfigurationForm.init(myProject, mySettings, mainPanel);

    JPanel contextPanel = new JPanel(new BorderLayout());
    // The bottom inset is 0 (top, left and right are 10), so the context form sits directly above
    // the Behat form added to the center below.
    contextPanel.setBorder(IdeBorderFactory.createEmptyBorder(10, 10, 0, 10));
    contextPanel.add(myContextConfigurationForm.getMainComponent(), BorderLayout.CENTER);
    mainPanel.add(contextPanel, BorderLayout.NORTH);

    final JComponent mainComponent = super.createComponent();
    // A null result from the inherited form leaves the center region empty, with only the context
    // form shown.
    if (mainComponent != null) {
      mainPanel.add(mainComponent, BorderLayout.CENTER);
    }

    return mainPanel;
  }

  @Override
  protected void addBrowseFolderListener(@NotNull Project project, @NotNull TextFieldWithBrowseButton textField, boolean folderAllowed) {
    // Only remote interpreters get a remote listener here; for any other interpreter data, including
    // null, the inherited local browse listener is added.
    if (myRemoteSdkAdditionalData instanceof PhpRemoteSdkAdditionalData) {
      String title = BehatBundle.message("behat.by.interpreter.settings.remote.path.title");
      PhpRemoteSdkAdditionalData remoteData = (PhpRemoteSdkAdditionalData)myRemoteSdkAdditionalData;

      // Supplies the remote interpreter's credentials to the browse dialog asynchronously.
      AsyncProducer<RemoteCredentials> producer = new PhpRemoteCredentialsProducer(project, remoteData);
      textField.addActionListener(new RemoteBrowseActionListener(textField.getTextField(), title, producer) {
        @Override
        public void actionPerformed(ActionEvent e) {
          super.actionPerformed(e);
          // Called after the inherited browse handling, so the Behat info computation is scheduled
          // once that handling has run.
          scheduleBehatInfoComputation(true);
        }
      });
    }
    else {
      super.addBrowseFolderListener(project, textField, folderAllowed);
    }
  }

  @Override
  public void disposeUIResources() {
    if (myContextConfigurationForm != null) {
      // Disposer also disposes any children registered under the context form.
      Disposer.dispose(myContextConfigurationForm);
    }
  }
}
