/*
 * Builds and runs a Swing form for the Joomla installation root, the configuration file path and,
 * only when onCreate is true, the project type. reset fills the fields from JoomlaDataService,
 * isModified compares them with it, and apply writes them into a JoomlaDataService.State. With
 * internalValidation the form shows JoomlaUtil's messages in a FacetErrorPanel, re-checked
 * whenever a watched field changes or setEnabled is called. addComponentChangesListener also fills
 * in the configuration path from the chosen root while the user has not typed their own.
 */
package com.jetbrains.php.joomla.settings;

import com.intellij.facet.impl.ui.FacetErrorPanel;
import com.intellij.facet.ui.FacetEditorValidator;
import com.intellij.facet.ui.ValidationResult;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.EnumComboBoxModel;
import com.intellij.ui.SimpleListCellRenderer;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.joomla.JoomlaBundle;
import com.jetbrains.php.joomla.JoomlaExtensionType;
import com.jetbrains.php.joomla.JoomlaUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JoomlaSettingsPanel extends JPanel {
  private JPanel myMainPanel;
  private TextFieldWithBrowseButton myJoomlaPathField;
  private JPanel myErrorPanel;
  private ComboBox<JoomlaExtensionType> myVersionComboBox;
  private JBLabel myVersionLabel;
  private TextFieldWithBrowseButton myJoomlaConfigPathField;
  /**
   * Stays null unless the constructor is asked for internal validation, so every use must check
   * for null.
   */
  private FacetErrorPanel myFacetErrorPanel;
  /**
   * Mirrors the enabled flag; while false, getValidationMessage reports nothing.
   */
  private boolean myEnabled;
  /**
   * The config path most recently filled in from the root, remembered so a later root change may
   * replace it again.
   */
  private String myAutoFilledConfigPath;

  public JoomlaSettingsPanel(@Nullable Project project, boolean internalValidation, boolean onCreate) {
    super(new BorderLayout());
    // Must run first: it creates every component the following lines configure.
    setupUI();
    add(myMainPanel);

    // Offers every constant of JoomlaExtensionType; the model is installed even when the combo box
    // is hidden, so apply still reads a selection.
    EnumComboBoxModel<JoomlaExtensionType> model = new EnumComboBoxModel<>(JoomlaExtensionType.class);
    if (!onCreate) {
      myVersionComboBox.setVisible(false);
      myVersionLabel.setVisible(false);
    }
    myVersionComboBox.setModel(model);
    // Shows each type's getText, and an empty string when no item is selected.
    myVersionComboBox.setRenderer(SimpleListCellRenderer.create("", item -> item.getText()));
    FileChooserDescriptor folderDescriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor();
    myJoomlaPathField.addBrowseFolderListener(JoomlaBundle.message("joomla.settings.select.joomla.directory"),
                                              JoomlaBundle.message("joomla.settings.select.joomla.root.directory"),
                                              project,
                                              folderDescriptor,
                                              TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT);
    FileChooserDescriptor fileChooserDescriptor = FileChooserDescriptorFactory.createSingleFileDescriptor();
    myJoomlaConfigPathField.addBrowseFolderListener(JoomlaBundle.message("joomla.settings.select.joomla.config"),
                                              JoomlaBundle.message("joomla.settings.select.joomla.config.description"),
                                              project,
                                              fileChooserDescriptor,
                                              TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT);
    // Captures the panel's current enabled state, which is true for a newly built component unless
    // changed.
    myEnabled = isEnabled();
    if (internalValidation) {
      initErrorValidation();
    }
  }

  /**
   * The validator is tied to both text fields and the combo box, so editing any of them re-runs
   * the check; the immediate validate call shows a problem before any edit.
   */
  private void initErrorValidation() {
    myFacetErrorPanel = new FacetErrorPanel();
    myErrorPanel.add(myFacetErrorPanel.getComponent(), BorderLayout.CENTER);
    myFacetErrorPanel.getValidatorsManager().registerValidator(new FacetEditorValidator() {
      @NotNull
      @Override
      public ValidationResult check() {
        String result = getValidationMessage();
        if (result != null) {
          return new ValidationResult(result);
        }
        return ValidationResult.OK;
      }
    }, myJoomlaPathField.getTextField(), myJoomlaConfigPathField.getTextField(), myVersionComboBox);
    myFacetErrorPanel.getValidatorsManager().validate();
  }

  /**
   * Checks the root before the config path and returns only the first failure; null means disabled
   * or both checks passed.
   */
  @Nullable
  public String getValidationMessage() {
    if (!myEnabled) return null;
    String result;

    result = JoomlaUtil.validateJoomlaFolder(myJoomlaPathField.getText());
    if (result != null) {
      return result;
    }

    result = JoomlaUtil.validateJoomlaConfigFolder(myJoomlaConfigPathField.getText());
    if (result != null) {
      return result;
    }
    return null;
  }

  /**
   * Re-validating here makes an error message disappear as soon as the panel is disabled and
   * return when it is enabled.
   */
  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    myEnabled = enabled;
    if (myFacetErrorPanel != null) {
      myFacetErrorPanel.getValidatorsManager().validate();
    }
  }

  @Nullable
  public JComponent createMainPanel() {
    return myMainPanel;
  }

  /**
   * Paths are compared as strings; the extension type is compared by identity, with two nulls
   * counting as unchanged.
   */
  public boolean isModified(JoomlaDataService service) {
    if (!Comparing.strEqual(myJoomlaPathField.getText(), service.getJoomlaPath())) {
      return true;
    }
    if (!Comparing.strEqual(myJoomlaConfigPathField.getText(), service.getJoomlaConfigPath())) {
      return true;
    }

    JoomlaExtensionType oldExtensionType = service.getJoomlaExtensionType();
    JoomlaExtensionType currentExtensionType = (JoomlaExtensionType)myVersionComboBox.getSelectedItem();

    if (oldExtensionType == null && currentExtensionType == null) {
      return false;
    }

    if (oldExtensionType != currentExtensionType) {
      return true;
    }
    return false;
  }

  /**
   * Fills the given State, not the service, and leaves the enabled and do-not-ask flags untouched;
   * its path setters also remember non-blank paths application-wide.
   */
  public void apply(JoomlaDataService.State state) {
    state.setJoomlaPath(myJoomlaPathField.getText());
    state.setJoomlaConfigPath(myJoomlaConfigPathField.getText());
    state.setJoomlaExtensionType((JoomlaExtensionType)myVersionComboBox.getSelectedItem());
  }

  /**
   * Setting the root field here fires the listener from addComponentChangesListener, if one is
   * already registered, which may replace the config path.
   */
  public void reset(JoomlaDataService service) {
    myJoomlaPathField.setText(service.getJoomlaPath());
    myJoomlaConfigPathField.setText(service.getJoomlaConfigPath());
    myVersionComboBox.setSelectedItem(service.getJoomlaExtensionType());
  }

  public void setPath(String path) {
    myJoomlaPathField.setText(path);
  }

  public void setJoomlaConfigPathField(String path) {
    myJoomlaConfigPathField.setText(path);
  }

  /**
   * joomlaConfigPath is the value the config field started with; it counts as untouched while it
   * still holds that value, the value last filled in from the installation root, or is empty.
   */
  public void addComponentChangesListener(final Runnable listener, String joomlaConfigPath) {
    // The config field counts as untouched when it is empty, still holds joomlaConfigPath, or
    // holds the last filled-in value; only then is it replaced. Example: root "/var/www/site"
    // containing configuration.php fills "/var/www/site/configuration.php"; switching to a root
    // without that file keeps the old value.
    myJoomlaPathField.getTextField().getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(@NotNull DocumentEvent e) {
        // Fill in the config path from the installation root unless the user has changed it
        String myJoomlaConfigPathFieldText = myJoomlaConfigPathField.getText();
        if (myJoomlaConfigPathFieldText.isEmpty() || myJoomlaConfigPathFieldText.equals(joomlaConfigPath) ||
            myJoomlaConfigPathFieldText.equals(myAutoFilledConfigPath)) {
          VirtualFile file = LocalFileSystem.getInstance().findFileByPath(myJoomlaPathField.getText());
          if (file != null) {
            VirtualFile relativePath = file.findFileByRelativePath("configuration.php");
            if (relativePath != null) {
              myAutoFilledConfigPath = relativePath.getPath();
              // This edit fires the config field's own listener, so listener runs once here and
              // once more below for a single root change.
              myJoomlaConfigPathField.getTextField().setText(myAutoFilledConfigPath);
            }
          }
        }
        // Runs whether or not anything was filled in, so callers see every root edit.
        listener.run();
      }
    });
    myJoomlaConfigPathField.getTextField().getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(@NotNull DocumentEvent e) {
        listener.run();
      }
    });
  }

  /**
   * Builds a five-row, two-column grid: installation path in row 0, config path in row 1, project
   * type in row 2, the error panel across both columns in row 3 and a spacer in row 4.
   */
  private void setupUI() {
    JPanel mainPanel = new JPanel();
    myMainPanel = mainPanel;
    mainPanel.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    TextFieldWithBrowseButton joomlaPathField = new TextFieldWithBrowseButton();
    myJoomlaPathField = joomlaPathField;
    mainPanel.add(joomlaPathField, new GridConstraints(0, 1, 1, 1, 0, 1, 6, 0, null, null, null));
    mainPanel.add(new Spacer(), new GridConstraints(4, 1, 1, 1, 0, 2, 1, 6, null, null, null));
    JLabel pathLabel = new JLabel();
    pathLabel.setText("Joomla installation path");
    pathLabel.setDisplayedMnemonic('P');
    // Index 20 of "Joomla installation path" is the "p" of "path".
    pathLabel.setDisplayedMnemonicIndex(20);
    mainPanel.add(pathLabel, new GridConstraints(0, 0, 1, 1, 0, 0, 0, 0, null, null, null));
    JPanel errorPanel = new JPanel();
    myErrorPanel = errorPanel;
    errorPanel.setLayout(new BorderLayout(0, 0));
    mainPanel.add(errorPanel, new GridConstraints(3, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    ComboBox<JoomlaExtensionType> versionComboBox = new ComboBox<>();
    myVersionComboBox = versionComboBox;
    mainPanel.add(versionComboBox, new GridConstraints(2, 1, 1, 1, 8, 0, 2, 0, new Dimension(50, -1), null, null));
    JBLabel versionLabel = new JBLabel();
    myVersionLabel = versionLabel;
    versionLabel.setText("Project Type");
    versionLabel.setDisplayedMnemonic('T');
    // Index 8 of "Project Type" is the "T" of "Type".
    versionLabel.setDisplayedMnemonicIndex(8);
    mainPanel.add(versionLabel, new GridConstraints(2, 0, 1, 1, 0, 0, 0, 0, null, null, null));
    JBLabel configLabel = new JBLabel();
    configLabel.setText("Path to JConfig");
    configLabel.setDisplayedMnemonic('C');
    // Index 9 of "Path to JConfig" is the "C" after "J".
    configLabel.setDisplayedMnemonicIndex(9);
    mainPanel.add(configLabel, new GridConstraints(1, 0, 1, 1, 0, 0, 0, 0, null, null, null));
    TextFieldWithBrowseButton configPathField = new TextFieldWithBrowseButton();
    myJoomlaConfigPathField = configPathField;
    mainPanel.add(configPathField, new GridConstraints(1, 1, 1, 1, 0, 1, 6, 0, null, null, null));
    // Linking each label to its component makes the label's mnemonic move focus to that field.
    pathLabel.setLabelFor(joomlaPathField);
    versionLabel.setLabelFor(versionComboBox);
    configLabel.setLabelFor(configPathField);
  }

  /**
   * Returns the same panel as createMainPanel.
   */
  public JComponent getRootComponent() {
    return myMainPanel;
  }
}
