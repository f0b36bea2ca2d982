/*
 * Builds the settings panel for a test framework configuration tied to one PHP interpreter, with a
 * read-only interpreter form above the inherited framework settings. The constructor looks up the
 * interpreter's additional data by the configuration's interpreter id and creates the interpreter
 * form. createComponent reuses that form, or rebuilds it from the saved project and config after
 * disposeUIResources has dropped it. When the interpreter data is RemoteSdkAdditionalData, the
 * path field's browse button opens a remote browser, or is hidden, instead of getting the
 * inherited local chooser.
 */
package com.jetbrains.php.testFramework.ui;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.ext.CaseCollector;
import com.intellij.util.ui.JBUI;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpInterpreterConfigurationForm;
import com.jetbrains.php.config.PhpInterpreterFormProvider;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.run.remote.PhpInvalidSdkTypeException;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.testFramework.PhpTestFrameworkBySdkConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkType;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * {@link PhpInterpreterConfigurationForm} added to configure interpreter.
 */
public class PhpTestFrameworkBySdkConfigurableForm extends PhpTestFrameworkBaseConfigurableForm<PhpTestFrameworkBySdkConfiguration> {

  private static final Logger LOG = Logger.getInstance(PhpTestFrameworkBySdkConfigurableForm.class);

  protected PhpInterpreterConfigurationForm myContextConfigurationForm;
  /**
   * Looked up once in the constructor and never refreshed, so a later change to the
   * configuration's interpreter id is not reflected in the browse behaviour.
   */
  private final PhpSdkAdditionalData myRemoteSdkAdditionalData;
  private final Project myFormProject;
  /**
   * Kept with myFormProject only so that createComponent can rebuild the interpreter form after
   * disposeUIResources has set it to null.
   */
  private final PhpTestFrameworkBySdkConfig myFormConfig;

  public PhpTestFrameworkBySdkConfigurableForm(@NotNull Project project,
                                               @NotNull PhpTestFrameworkType frameworkType,
                                               @NotNull PhpTestFrameworkBySdkConfiguration configuration) {
    super(project, frameworkType, configuration);
    myRemoteSdkAdditionalData = PhpInterpretersManagerImpl.getInstance(project).findInterpreterDataById(configuration.getInterpreterId());
    PhpTestFrameworkBySdkConfig config = new PhpTestFrameworkBySdkConfig(project, configuration);
    myFormProject = project;
    myFormConfig = config;
    // The interpreter form is built here and reused by createComponent calls until it is disposed in
    // disposeUIResources; createComponent then builds a new one.
    myContextConfigurationForm = PhpInterpreterFormProvider.createForm(project, config);
  }

  @Override
  @NotNull
  public JComponent createComponent() {
    JPanel mainPanel = new JPanel(new BorderLayout());
    if (myContextConfigurationForm == null) {
      myContextConfigurationForm = PhpInterpreterFormProvider.createForm(myFormProject, myFormConfig);
    }
    // The interpreter choice is locked on this page, and reset fills the form from the config
    // every time the component is built.
    myContextConfigurationForm.setInterpreterEditable(false);
    myContextConfigurationForm.reset();

    JPanel contextPanel = new JPanel(new BorderLayout());
    contextPanel.setBorder(JBUI.Borders.empty(10, 10, 0, 10));
    contextPanel.add(myContextConfigurationForm.getMainComponent(), BorderLayout.CENTER);
    mainPanel.add(contextPanel, BorderLayout.NORTH);

    // The inherited settings fill the centre below the interpreter form; when the superclass
    // returns null, only the interpreter form is shown.
    JComponent mainComponent = super.createComponent();
    if (mainComponent != null) {
      mainPanel.add(mainComponent, BorderLayout.CENTER);
    }

    return mainPanel;
  }

  @Override
  protected void addBrowseFolderListener(@NotNull Project project,
                                         @NotNull final TextFieldWithBrowseButton textField,
                                         @NotNull final List<PhpFilePathUpdateListener> listeners,
                                         boolean folderAllowed) {
    // Only remote interpreter data changes the browse button; for any other data, including null,
    // the inherited listener is installed.
    if (myRemoteSdkAdditionalData instanceof RemoteSdkAdditionalData) {
      // If CaseCollector.useRemoteCredentials rejects the data, control skips the try block and
      // the browse button is hidden below.
      if (CaseCollector.useRemoteCredentials(((RemoteSdkAdditionalData)myRemoteSdkAdditionalData))) {
        final String title = PhpBundle.message("php.test.framework.by.sdk.settings.remote.path.title");
        try {
          final PhpRemoteInterpreterManager ri = PhpRemoteInterpreterManager.getInstance();
          if (ri != null) {
            // createRemoteBrowserAction may throw PhpInvalidSdkTypeException, which is logged
            // before control falls through to hide the button.
            final ActionListener action = ri.createRemoteBrowserAction(project, myRemoteSdkAdditionalData, title, textField.getTextField(), false);
            textField.getButton().setEnabled(true);
            textField.addActionListener(new ActionListener() {
              @Override
              public void actionPerformed(ActionEvent e) {
                // The text is captured before the browser runs so listeners hear of a path only
                // when it changed; a cancelled dialog that leaves the text as it was notifies
                // nobody.
                String text = textField.getText();
                action.actionPerformed(e);
                String newPath = textField.getText();
                if (!StringUtil.equals(text, newPath)) {
                  onExecutablePathChosen(newPath, listeners);
                }
              }
            });
          }
          // This also returns when no remote manager exists, leaving the button with no listener
          // and neither enabled nor hidden.
          return;
        }
        catch (PhpInvalidSdkTypeException e) {
          LOG.warn(e);
        }
      }
      // Reached when remote credentials are not used or the browser action could not be created,
      // so there is nothing to browse with.
      textField.getButton().setVisible(false);
    }
    else {
      super.addBrowseFolderListener(project, textField, listeners, folderAllowed);
    }
  }

  @Override
  public void disposeUIResources() {
    // The null check makes repeated calls harmless, and the null reset tells createComponent to
    // build a fresh form.
    if (myContextConfigurationForm != null) {
      Disposer.dispose(myContextConfigurationForm);
      myContextConfigurationForm = null;
    }
  }
}
