/*
 * Settings form for the PHPUnit skeleton generator, with one checkbox and folder field for the
 * generator and one checkbox and file field for a bootstrap file. setupUI builds the widgets in
 * code, then reset copies the project's stored State into them. validate checks the entered paths,
 * isModified compares the widgets with State, and apply writes them back into it. Each checkbox
 * enables or disables its own text field through updateState, which runs on every click and after
 * every reset.
 */
package com.jetbrains.php.phpunit.skelgen;

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.util.ConfigurableFormWithValidation;
import com.jetbrains.php.util.PhpConfigurationUtil;

import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class PhpUnitSkelgenConfigurableForm implements ConfigurableFormWithValidation {

  private JPanel myMainPanel;
  private JBCheckBox myUseSkeletonGeneratorJBCheckBox;
  private TextFieldWithBrowseButton myPathToPhpUnitSkelgenTextField;

  private JBCheckBox myUseBootstrapFileJBCheckBox;
  private TextFieldWithBrowseButton myBootstrapFileTextField;

  /**
   * Project whose PhpUnitSkelgenConfiguration State is read and written by reset, isModified and
   * apply.
   */
  @NotNull private final Project myProject;

  public PhpUnitSkelgenConfigurableForm(@NotNull final Project project) {
    this.myProject = project;
    // Must come first: it creates every widget field that the following lines attach listeners to.
    setupUI();

    // The generator path is picked as a folder; validate then looks for PhpUnitSkelgen.FILE_NAME
    // inside it.
    myPathToPhpUnitSkelgenTextField.addBrowseFolderListener(null, null, null, FileChooserDescriptorFactory.createSingleFolderDescriptor());

    // Shared by both checkboxes, so any click re-syncs the enabled state of both fields.
    final ActionListener updateStateListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        updateState();
      }
    };
    myUseSkeletonGeneratorJBCheckBox.addActionListener(updateStateListener);
    // The bootstrap path is picked as a single file, with jars excluded.
    myBootstrapFileTextField.addBrowseFolderListener(null, null, null, FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor());
    myUseBootstrapFileJBCheckBox.addActionListener(updateStateListener);
  }

  @NotNull
  @Override
  public JComponent getComponent() {
    return myMainPanel;
  }

  @Override
  public boolean isModified() {
    final PhpUnitSkelgenConfiguration.State state = PhpUnitSkelgenConfiguration.getInstance(myProject).getState();
    // True as soon as any one widget differs from its stored value; the || chain stops at the
    // first difference.
    return PhpConfigurationUtil.isModified(myUseSkeletonGeneratorJBCheckBox, state.isUseSkeletonGenerator()) ||
           PhpConfigurationUtil.isModified(myPathToPhpUnitSkelgenTextField, state.getPathToPhpUnitSkelgen()) ||
           PhpConfigurationUtil.isModified(myUseBootstrapFileJBCheckBox, state.isUseBootstrapFile()) ||
           PhpConfigurationUtil.isModified(myBootstrapFileTextField, state.getBootstrapFilePath());
  }

  @Override
  public void apply() {
    // Writes straight into the project's shared State object without validating anything itself.
    // The paths are stored as typed, even when their checkbox is off.
    final PhpUnitSkelgenConfiguration.State state = PhpUnitSkelgenConfiguration.getInstance(myProject).getState();
    state.setUseSkeletonGenerator(myUseSkeletonGeneratorJBCheckBox.isSelected());
    state.setPathToPhpUnitSkelgen(myPathToPhpUnitSkelgenTextField.getText());
    state.setUseBootstrapFile(myUseBootstrapFileJBCheckBox.isSelected());
    state.setBootstrapFilePath(myBootstrapFileTextField.getText());
  }

  @Override
  public void reset() {
    final PhpUnitSkelgenConfiguration.State state = PhpUnitSkelgenConfiguration.getInstance(myProject).getState();
    myUseSkeletonGeneratorJBCheckBox.setSelected(state.isUseSkeletonGenerator());
    myPathToPhpUnitSkelgenTextField.setText(state.getPathToPhpUnitSkelgen());
    myUseBootstrapFileJBCheckBox.setSelected(state.isUseBootstrapFile());
    myBootstrapFileTextField.setText(state.getBootstrapFilePath());
    // Needed because setSelected does not fire the checkboxes' action listeners; without this the
    // fields would keep the enabled state they had before the reset.
    updateState();
  }

  @Override
  public void validate() throws ConfigurationException {
    // Only checked options are validated, and the first failure stops validation with its message;
    // an unchecked option may hold any text.
    if (myUseSkeletonGeneratorJBCheckBox.isSelected()) {
      final String pathToPhpUnitSkelgenBinDir = myPathToPhpUnitSkelgenTextField.getText();
      // The folder must be valid before the file inside it is looked up, so a bad folder gets the
      // not-specified message rather than not-found.
      if  (!PhpRunUtil.isValidDirectoryPath(pathToPhpUnitSkelgenBinDir)) {
        throw new ConfigurationException(PhpBundle.message("validation.value.is.not.specified.or.invalid", "path to phpunit-skelgen"));
      }

      // Example: folder /opt/skelgen becomes /opt/skelgen + separator + FILE_NAME, and the
      // not-found message names both FILE_NAME and that folder.
      final String pathToPhpUnitSkelgen = pathToPhpUnitSkelgenBinDir + File.separator + PhpUnitSkelgen.FILE_NAME;
      if (!PhpRunUtil.isValidFilePath(pathToPhpUnitSkelgen)) {
        throw new ConfigurationException(PhpBundle.message("validation.0.not.found.at.1", PhpUnitSkelgen.FILE_NAME,
                                                           pathToPhpUnitSkelgenBinDir));
      }
    }
    if (myUseBootstrapFileJBCheckBox.isSelected() && !PhpRunUtil.isValidFilePath(myBootstrapFileTextField.getText())) {
      throw new ConfigurationException(PhpBundle.message("validation.value.is.not.specified.or.invalid", "bootstrap file"));
    }
  }

  private void updateState() {
    // A field is editable only while its checkbox is selected, and its text is kept while it is
    // disabled.
    myPathToPhpUnitSkelgenTextField.setEnabled(myUseSkeletonGeneratorJBCheckBox.isSelected());
    myBootstrapFileTextField.setEnabled(myUseBootstrapFileJBCheckBox.isSelected());
  }

  /**
   * Builds the widget tree: an outer one-cell panel holds a titled four-row panel. Its rows are
   * the generator checkbox, the generator path label and field, the bootstrap checkbox and field,
   * and a vertical spacer.
   */
  private void setupUI() {
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JPanel _1;
    _1 = new JPanel();
    _1.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    _1.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    myMainPanel.add(_1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                            GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                            GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null,
                                            null, null));
    // The section title comes from the messages/PhpBundle bundle; a missing key would throw
    // MissingResourceException here, during construction.
    _1.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpUnitSkelgenConfigurableForm.skeleton.generator"), 0, 0, null, null));
    final JPanel _2;
    _2 = new JPanel();
    _2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    _1.add(_2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JBCheckBox _3;
    _3 = new JBCheckBox();
    myUseSkeletonGeneratorJBCheckBox = _3;
    loadButtonText(_3, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpUnitSkelgenConfigurableForm.use.skeleton.generator"));
    _2.add(_3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                   GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer _4;
    _4 = new Spacer();
    // The row 3 spacer wants to grow vertically, so extra height goes below the settings and the
    // other rows stay at the top.
    _1.add(_4, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                   1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final JPanel _5;
    _5 = new JPanel();
    _5.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    _1.add(_5, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JBLabel _6;
    _6 = new JBLabel();
    loadLabelText(_6,
                  ResourceBundle.getBundle("messages/PhpBundle").getString("PhpUnitSkelgenConfigurableForm.path.phpunit.skelgen"));
    _5.add(_6, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                   GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final TextFieldWithBrowseButton _7;
    _7 = new TextFieldWithBrowseButton();
    myPathToPhpUnitSkelgenTextField = _7;
    // Column 1 grows horizontally, so the path field takes the width left after the label.
    _5.add(_7, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                   GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                   GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel _8;
    _8 = new JPanel();
    _8.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    _1.add(_8, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JBCheckBox _9;
    _9 = new JBCheckBox();
    myUseBootstrapFileJBCheckBox = _9;
    // Starts unchecked; reset later overwrites this from the stored State.
    _9.setSelected(false);
    loadButtonText(_9,
                   ResourceBundle.getBundle("messages/PhpBundle").getString("PhpUnitSkelgenConfigurableForm.use.bootstrap.file"));
    _8.add(_9, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                   GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final TextFieldWithBrowseButton _10;
    _10 = new TextFieldWithBrowseButton();
    myBootstrapFileTextField = _10;
    _8.add(_10, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                    GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                    GridConstraints.SIZEPOLICY_FIXED, null, null, null));
  }

  /**
   * Returns the same panel as getComponent.
   */
  public JComponent getRootComponent() {
    return myMainPanel;
  }

  /**
   * Strips '&' markers from a resource string and uses the first marked character as the label's
   * mnemonic. Example: "Use &bootstrap file" becomes "Use bootstrap file" with mnemonic 'b' at
   * index 4, which is the length of "Use " when the marker is reached.
   */
  private void loadLabelText(final JLabel result, final String text) {
    StringBuffer result_ = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      // '&&' yields one literal '&', and a lone trailing '&' is dropped; for example "A&&B" shows
      // as "A&B" with no mnemonic.
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) break;
        // Only the first marker counts; later markers are still removed but set nothing.
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          // The index is taken in the stripped text, since earlier markers have already been
          // removed.
          mnemonicIndex = result_.length();
        }
      }
      result_.append(text.charAt(i));
    }
    result.setText(result_.toString());
    if (haveMnemonic) {
      result.setDisplayedMnemonic(mnemonic);
      result.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
  /**
   * Same parsing as loadLabelText, but the mnemonic goes to setMnemonic so the key activates the
   * button or checkbox.
   */
  private void loadButtonText(final AbstractButton result, final String text) {
    StringBuffer result_ = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) break;
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result_.length();
        }
      }
      result_.append(text.charAt(i));
    }
    result.setText(result_.toString());
    if (haveMnemonic) {
      result.setMnemonic(mnemonic);
      result.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
