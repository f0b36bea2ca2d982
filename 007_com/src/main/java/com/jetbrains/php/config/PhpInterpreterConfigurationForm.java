/*
 * Builds the project's PHP interpreter settings form: a labelled slot holding the interpreter
 * chooser returned by createInterpreterPanel, plus a customizable panel that starts hidden. The
 * settings lifecycle has three steps. reset loads the stored interpreter name into the combo box,
 * isModified compares the selection with that stored name, and apply writes a changed name back
 * and publishes an interpreter-changed event. While the project is initialized, a message bus
 * listener keeps the combo box in step with later project configuration changes and then calls
 * onInterpreterChange. The form is a Disposable that disposes its interpreter provider and is the
 * parent of its bus connection.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * To implement custom interpreters panel, see {@link PhpInterpreterProviderForm}
 */
public class PhpInterpreterConfigurationForm implements Disposable {
  /**
   * Root of the form returned by getMainComponent; it is also passed as the parent to
   * createInterpreterPanel.
   */
  private JPanel myMainPanel;
  /**
   * Occupies the second row of myMainPanel across both columns; the constructor hides it until
   * showCustomizablePanel(true) is called.
   */
  protected JPanel myCustomizablePanel;
  /**
   * Slot in the first row, second column, that receives the provider's main component.
   */
  private JPanel myInterpreterPanel;

  /**
   * Created once in the constructor; every read and write of the selected interpreter name goes
   * through its combo box.
   */
  @NotNull protected PhpInterpreterProviderForm myInterpreterProvider;

  protected Project myProject;

  /**
   * To implement custom interpreters panel, see {@link #createInterpreterPanel(Project, JPanel)}
   */
  public PhpInterpreterConfigurationForm(@NotNull Project project) {
    myProject = project;
    // Must run first, because it creates myMainPanel and myInterpreterPanel, which the next lines
    // pass on and fill; otherwise both would still be null.
    $$$setupUI$$$();
    // The overridable factory is called from the constructor, so a subclass override runs before
    // that subclass's own field initializers.
    myInterpreterProvider = createInterpreterPanel(project, myMainPanel);
    myInterpreterProvider.getInterpreterComboBox().setProject(project);

    // The layout set while building the UI is replaced with BorderLayout so the provider component
    // can fill the slot through CENTER.
    myInterpreterPanel.setLayout(new BorderLayout());
    myInterpreterPanel.add(myInterpreterProvider.getMainComponent(), BorderLayout.CENTER);

    // The listener is registered only for an initialized project; otherwise the combo box is not
    // refreshed on later configuration changes.
    if (myProject.isInitialized()) {
      // Connecting with this form as the parent disposable ties the lifetime of the bus connection
      // to the form.
      myProject.getMessageBus().connect(this).subscribe(PhpProjectConfigurationFacade.StateChangedListener.TOPIC, new PhpProjectConfigurationFacade.StateChangedListener() {
        @Override
        public void stateChanged() {
          PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(myProject).getInterpreter();
          // When the project has no interpreter, the combo selection is left as it is, but
          // onInterpreterChange still runs.
          if (interpreter != null) {
            myInterpreterProvider.getInterpreterComboBox().reset(interpreter.getName());
          }
          onInterpreterChange();
        }
      });
    }

    showCustomizablePanel(false);
  }

  /**
   * Creates configurable interpreters panel. Subclasses may override it.
   *
   * @param parent a panel, which may contain configurable-specific component
   * @return new panel
   */
  @NotNull
  protected PhpInterpreterProviderForm createInterpreterPanel(@NotNull Project project, @NotNull JPanel parent) {
    return new PhpInterpreterActionPanel(project, parent);
  }

  @NotNull
  public JPanel getMainComponent() {
    return myMainPanel;
  }

  /**
   * A callback that subclasses can override to be invoked when the project interpreter state changes.
   */
  protected void onInterpreterChange() {
  }

  /**
   * A subclass may draw contents of myCustomizablePanel to show extra configuration options.
   *
   * @param show if true, show.
   */
  public void showCustomizablePanel(boolean show) {
    myCustomizablePanel.setVisible(show);
  }

  @Nullable
  public String getInterpreterName() {
    return myInterpreterProvider.getInterpreterComboBox().getSelectedItemName();
  }

  /**
   * Looks up the item selected in the interpreters combo box.
   *
   * @return found interpreter, or null if none selected or not found.
   * @see #getInterpreterName()
   */
  @Nullable
  public PhpInterpreter findSelectedInterpreter() {
    return PhpInterpretersManagerImpl.getInstance(myProject).findInterpreter(getInterpreterName());
  }

  /**
   * @return PhpSdkAdditionalData of selected interpreter
   * @see #findSelectedInterpreter()
   */
  @Nullable
  public PhpSdkAdditionalData findSelectedInterpreterData() {
    PhpInterpreter interpreter = findSelectedInterpreter();
    return interpreter == null ? null : interpreter.getPhpSdkAdditionalData();
  }

  public void dispose() {
    Disposer.dispose(myInterpreterProvider);
  }

  /**
   * Null and empty names count as equal, so a stored null with nothing selected reports no change,
   * while stored "a" against selected "b" reports a change.
   */
  public boolean isModified() {
    PhpProjectConfigurationFacade configurationFacade = PhpProjectConfigurationFacade.getInstance(myProject);

    String oldInterpreter = StringUtil.notNullize(configurationFacade.getProjectConfiguration().getInterpreterName());

    return !StringUtil.notNullize(getInterpreterName()).equals(oldInterpreter);
  }

  public void apply() {
    PhpProjectConfigurationFacade projectConfigurationFacade = PhpProjectConfigurationFacade.getInstance(myProject);
    String newInterpreterName = getInterpreterName();
    PhpProjectWorkspaceConfiguration.State projectConfiguration = projectConfigurationFacade.getProjectConfiguration();
    String oldInterpreterName = projectConfiguration.getInterpreterName();
    // Uses the same null-to-empty comparison as isModified; when the names are equal nothing is
    // written and no event is sent.
    if (!StringUtil.notNullize(newInterpreterName).equals(StringUtil.notNullize(oldInterpreterName))) {
      projectConfiguration.setInterpreterName(newInterpreterName);
      // Subscribers to the workspace topic are notified synchronously, after the new name has
      // already been stored.
      myProject.getMessageBus().syncPublisher(PhpProjectWorkspaceConfiguration.TOPIC).interpreterChanged();
    }
  }

  public void reset() {
    PhpProjectConfigurationFacade configurationFacade = PhpProjectConfigurationFacade.getInstance(myProject);
    // Discards the current selection and reselects the stored name, which may be null.
    myInterpreterProvider.getInterpreterComboBox().reset(configurationFacade.getProjectConfiguration().getInterpreterName());
  }

  /**
   * Builds myMainPanel as a two-by-two grid: the interpreter label sits at row 0 column 0, the
   * interpreter slot sits inside a holder panel at row 0 column 1, and the customizable panel
   * spans row 1. The outer root panel only wraps myMainPanel with a spacer below it and is not
   * kept in a field.
   */
  private void $$$setupUI$$$() {
    Container root = new JPanel();
    root.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    JPanel mainPanel = new JPanel();
    myMainPanel = mainPanel;
    mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    root.add(mainPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, true));
    Container interpreterHolder = new JPanel();
    interpreterHolder.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    mainPanel.add(interpreterHolder, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
    JPanel interpreterPanel = new JPanel();
    myInterpreterPanel = interpreterPanel;
    interpreterPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    interpreterHolder.add(interpreterPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    JBLabel label = new JBLabel();
    // The label text comes from the PhpBundle resource bundle, where '&' marks its mnemonic.
    $$$loadLabelText$$$(label,
                        ResourceBundle.getBundle("messages/PhpBundle").getString("PhpProjectConfigurable.interpreter"));
    mainPanel.add(label, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    JPanel customizablePanel = new JPanel();
    myCustomizablePanel = customizablePanel;
    customizablePanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    mainPanel.add(customizablePanel, new GridConstraints(1, 0, 1, 2, 0, 3, 3, 3, null, null, null, 0, true));
    root.add(new Spacer(), new GridConstraints(1, 0, 1, 1, 0, 2, 1, 6, null, null, null));
  }

  /**
   * Sets the label text, treating the first single '&' as the mnemonic marker and "&&" as a literal '&'.
   */
  private void $$$loadLabelText$$$(JLabel label, String text) {
    StringBuffer buffer = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    // Worked example: "&Interpreter:" yields the text "Interpreter:" with mnemonic 'I' at index 0.
    // "A&&B" yields "A&B" with no mnemonic, and a lone trailing '&' is dropped.
    for (int index = 0; index < text.length(); index++) {
      if (text.charAt(index) == '&') {
        index++;
        if (index == text.length()) {
          break;
        }
        if (!haveMnemonic && text.charAt(index) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(index);
          // The index is taken from the output buffer rather than the source text, so escaped "&&"
          // pairs earlier in the string don't shift it.
          mnemonicIndex = buffer.length();
        }
      }
      buffer.append(text.charAt(index));
    }
    label.setText(buffer.toString());
    // Without a marker, the label keeps its default mnemonic settings.
    if (haveMnemonic) {
      label.setDisplayedMnemonic(mnemonic);
      label.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
