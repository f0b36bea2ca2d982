/*
 * Wraps another quality tool's settings form with a read-only interpreter section shown above it,
 * for configurations bound to a PHP interpreter. The constructor looks up the configuration's
 * interpreter data, attaches a remote file browser to the tool path field when that interpreter is
 * remote, and builds the interpreter form. createComponent stacks that form over the superclass's
 * tool panel. Output validation, tool file checks, id, display name and help topic are all
 * answered by the wrapped delegate form.
 */
package com.jetbrains.php.remote.tools.quality;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ui.JBUI;
import com.jetbrains.php.config.PhpInterpreterConfigurationForm;
import com.jetbrains.php.config.PhpInterpreterFormProvider;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.interpreters.PhpSdkDependentConfiguration;
import com.jetbrains.php.remote.PhpRemoteSdkBundle;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.php.run.remote.PhpInvalidSdkTypeException;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkBySdkConfig;
import com.jetbrains.php.tools.quality.QualityToolConfigurableForm;
import com.jetbrains.php.tools.quality.QualityToolConfiguration;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QualityToolByInterpreterConfigurableForm<C extends QualityToolConfiguration> extends QualityToolConfigurableForm<C> {

  protected PhpInterpreterConfigurationForm myInterpreterConfigurationForm;
  /**
   * Supplies the tool and launcher names passed to super and answers the delegated queries below.
   */
  private final QualityToolConfigurableForm<C> myDelegate;

  /**
   * Resolved once from the configuration's interpreter id at construction; a later change of that
   * id does not update it.
   */
  private final PhpSdkAdditionalData myRemoteSdkAdditionalData;

  public QualityToolByInterpreterConfigurableForm(@NotNull Project project,
                                                  @NotNull C settings,
                                                  @NotNull QualityToolConfigurableForm<C> delegate) {
    super(project, settings, delegate.getToolName(), delegate.getToolLauncherName());
    myDelegate = delegate;

    final PhpInterpretersManagerImpl sdksManager = PhpInterpretersManagerImpl.getInstance(project);
    myRemoteSdkAdditionalData = sdksManager.findInterpreterDataById(settings.getInterpreterId());
    // Has to come after the assignment above, since addBrowseFolderListener reads that field; it
    // runs inside the constructor, so an override sees any subclass fields still unset.
    addBrowseFolderListener(myProject, myToolPathField);

    // The cast just below relies on this; with assertions off, a configuration of another type
    // fails there with a ClassCastException instead.
    assert (settings instanceof PhpSdkDependentConfiguration);
    final PhpTestFrameworkBySdkConfig interpreterConfig =
      new PhpTestFrameworkBySdkConfig(project, (PhpSdkDependentConfiguration)settings);

    myInterpreterConfigurationForm = PhpInterpreterFormProvider.createForm(project, interpreterConfig);
  }

  protected void addBrowseFolderListener(@NotNull Project project, @NotNull TextFieldWithBrowseButton textField) {
    // Only remote interpreter data gets a browse action; local data or a null lookup result
    // (instanceof is false for null) leaves the field without one from this method.
    if (myRemoteSdkAdditionalData instanceof PhpRemoteSdkAdditionalData) {
      final String title = PhpRemoteSdkBundle.message("quality.tool.configurable.by.interpreter.settings.remote.path.title");
      final PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
      assert manager != null;
      try {
        textField.addActionListener(
          manager.createRemoteBrowserAction(project,
                                            (PhpRemoteSdkAdditionalData)myRemoteSdkAdditionalData,
                                            title,
                                            textField.getTextField(),
                                            false));
      }
      catch (PhpInvalidSdkTypeException e) {
        // When the manager rejects the SDK type, hiding the button leaves the path to be typed by
        // hand.
        textField.getButton().setVisible(false);
      }
    }
  }

  @NotNull
  @Override
  public JComponent createComponent() {
    final JPanel result = new JPanel(new BorderLayout());

    final JPanel interpreterInnerPanel = new JPanel(new BorderLayout());
    interpreterInnerPanel.setBorder(JBUI.Borders.empty(10, 10, 0, 10));
    getConfiguration().getInterpreterId();
    // The interpreter cannot be changed from this form; reset is called before the form's
    // component is added to the panel.
    myInterpreterConfigurationForm.setInterpreterEditable(false);
    myInterpreterConfigurationForm.reset();
    interpreterInnerPanel.add(myInterpreterConfigurationForm.getMainComponent(), BorderLayout.CENTER);
    result.add(interpreterInnerPanel, BorderLayout.NORTH);

    final JPanel delegateInnerPanel = new JPanel(new BorderLayout());
    delegateInnerPanel.setBorder(JBUI.Borders.empty(15, 10, 0, 0));
    // This is the superclass's own tool panel, built with the delegate's tool and launcher names,
    // placed in the center below the interpreter section in the north.
    final JComponent delegateComponent = super.createComponent();
    assert delegateComponent != null;
    delegateInnerPanel.add(delegateComponent, BorderLayout.CENTER);
    result.add(delegateInnerPanel, BorderLayout.CENTER);
    
    return result;
  }

  @Override
  public void disposeUIResources() {
    // Disposes only the interpreter form made in the constructor; the delegate form is not
    // disposed here.
    if (myInterpreterConfigurationForm != null) {
      Disposer.dispose(myInterpreterConfigurationForm);
    }
  }

  @NotNull
  @Override
  public Pair<Boolean, String> validateMessage(String output) {
    // Tool output is judged by the wrapped tool's own rules, so this form accepts the same
    // versions the delegate does.
    return myDelegate.validateMessage(output);
  }

  @Override
  public boolean isValidToolFile(VirtualFile toolFile) {
    return myDelegate.isValidToolFile(toolFile);
  }

  @Override
  @NotNull
  public String getId() {
    return myDelegate.getId();
  }

  @Override
  @Nls
  public String getDisplayName() {
    return myDelegate.getDisplayName();
  }

  @Nullable
  @Override
  public String getHelpTopic() {
    return myDelegate.getHelpTopic();
  }
}
