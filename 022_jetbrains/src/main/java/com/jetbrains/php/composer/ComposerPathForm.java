package com.jetbrains.php.composer;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.util.PhpConfigurationUtil;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerPathForm {
  @NotNull private final Project myProject;
  private TextFieldWithBrowseButton myPathTextField;
  private HyperlinkLabel myDownloadLabel;
  private JPanel myMainPanel;
  private JLabel myErrorLabel;

  private TextFieldWithBrowseButton myConfigPathTextField;
  private JPanel myConfigPanel;
  private JBCheckBox myAddPackagesAsLibrariesCheckBox;

  private JPanel myInterpretersComboPlaceholder;
  private final InterpretersComboWithBrowseButton myInterpretersCombo;

  private final boolean myShowConfig;

  public ComposerPathForm(@NotNull Project project, @Nullable final Runnable validationListener, boolean showConfig) {
    myProject = project;
    myShowConfig = showConfig;
    $$$setupUI$$$();
    myConfigPanel.setVisible(showConfig);

    myPathTextField.addBrowseFolderListener(null, ComposerUtils.createPharBrowserListener(myPathTextField, myMainPanel));
    myDownloadLabel.setHyperlinkText(PhpBundle.message("framework.composer.path.form.download.label"));

    myInterpretersCombo = new InterpretersComboWithBrowseButton(project);
    myInterpretersComboPlaceholder.add(myInterpretersCombo, BorderLayout.CENTER);
    myInterpretersCombo.prependDefaultItem();
    myInterpretersCombo.selectDefaultItem();

    myErrorLabel.setVisible(true);
    myErrorLabel.setIcon(UIUtil.getBalloonWarningIcon());
    validatePaths();
    DocumentAdapter documentAdapter = new DocumentAdapter() {
      @Override
      protected void textChanged(DocumentEvent e) {
        validatePaths();
      }
    };
    myPathTextField.getTextField().getDocument().addDocumentListener(documentAdapter);
    myInterpretersCombo.getCombo().addDocumentListener(new com.intellij.openapi.editor.event.DocumentAdapter() {
      @Override
      public void documentChanged(com.intellij.openapi.editor.event.DocumentEvent event) {
        validatePaths();
      }
    });

    if (validationListener != null) {
      final DocumentAdapter listener = new DocumentAdapter() {
        @Override
        protected void textChanged(DocumentEvent e) {
          validationListener.run();
        }
      };
      myPathTextField.getTextField().getDocument().addDocumentListener(listener);
      myInterpretersCombo.getCombo().addDocumentListener(new com.intellij.openapi.editor.event.DocumentAdapter() {
        @Override
        public void documentChanged(com.intellij.openapi.editor.event.DocumentEvent event) {
          validationListener.run();
        }
      });
    }
    PhpConfigurationUtil.setUpDownloadLink(project, "https://getcomposer.org/composer.phar", "composer.phar", myDownloadLabel, myPathTextField,
                                   myMainPanel);

    if (myShowConfig) {
      myConfigPathTextField.getTextField().getDocument().addDocumentListener(documentAdapter);
      if (validationListener != null) {
        final DocumentAdapter listener = new DocumentAdapter() {
          @Override
          protected void textChanged(DocumentEvent e) {
            validationListener.run();
          }
        };
        myConfigPathTextField.getTextField().getDocument().addDocumentListener(listener);
      }
      FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor();
      myConfigPathTextField.addBrowseFolderListener(null, new ComponentWithBrowseButton.BrowseFolderActionListener<JTextField>
        (PhpBundle.message("framework.composer.path.dialog.path.to.composer.json"),
         PhpBundle.message("framework.composer.path.dialog.specify.composer.json"), myConfigPathTextField,
         null, descriptor, TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT) {
          @Nullable
          @Override
           protected VirtualFile getInitialFile() {
            String text = myConfigPathTextField.getText();
            if (StringUtil.isEmpty(text)) {
              VirtualFile composerConfig = ComposerUtils.findFileInProject(myMainPanel, "composer.json");
              if (composerConfig != null) {
                return composerConfig;
              }
            }
            return super.getInitialFile();
          }
        });
    }
  }

  private void validatePaths() {
    final ValidationInfo currentError = validate();
    myErrorLabel.setText(currentError != null ? currentError.message : "");
    myErrorLabel.setVisible(currentError != null);
  }

  public JComponent getContentPane() {
    return myMainPanel;
  }

  public boolean isModified(ComposerDataService service) {
    String composerPath = StringUtil.nullize(service.getPath());
    String pathToPhp = service.getPhpPath();
    String enteredPhpPath = myInterpretersCombo.getPhpPath();
    if (!Comparing.equal(pathToPhp, enteredPhpPath)) {
      return true;
    }
    String enteredPharPath = StringUtil.nullize(myPathTextField.getText());
    if (!Comparing.equal(composerPath, enteredPharPath)) return true;

    if (!myShowConfig) return false;

    String enteredComposerConfigPath = StringUtil.nullize(myConfigPathTextField.getText());
    String composerConfigPath = StringUtil.nullize(service.getConfigPath());
    if (!Comparing.equal(composerConfigPath, enteredComposerConfigPath)) return true;

    if (myAddPackagesAsLibrariesCheckBox.isSelected() != service.isUpdateLibrary()) return true;

    return false;
  }

  public void apply(ComposerDataService service) {
    service.setPath(StringUtil.nullize(myPathTextField.getText()));
    service.setPhpPath(myInterpretersCombo.getPhpPath());
    if (myShowConfig) {
      service.setConfigPathAndLibraryUpdateStatus(StringUtil.nullize(myConfigPathTextField.getText()), myAddPackagesAsLibrariesCheckBox.isSelected());
    }
  }

  public void reset(ComposerDataService service) {
    myPathTextField.setText(StringUtil.nullize(service.getPath()));
    myInterpretersCombo.resetCombo(service, true);

    if (myShowConfig) {
      myConfigPathTextField.setText(StringUtil.nullize(service.getConfigPath()));
      myAddPackagesAsLibrariesCheckBox.setSelected(service.isUpdateLibrary());
    }
  }

  public ValidationInfo validate() {
    ValidationInfo pharPathValidation = validateComposerPharPath(myPathTextField);
    if (pharPathValidation == null) {
      ValidationInfo phpPathValidationInfo = myInterpretersCombo.validatePhpPath(myProject);
      if (phpPathValidationInfo != null) return phpPathValidationInfo;
      if (myShowConfig) return validateComposerJsonPath(myConfigPathTextField);
    }
    return pharPathValidation;
  }

  public static ValidationInfo validateComposerPharPath(TextFieldWithBrowseButton pathField) {
    final String pathToPhar = pathField.getText();
    JComponent component = pathField.getChildComponent();
    if (StringUtil.isEmptyOrSpaces(pathToPhar)) {
      return new ValidationInfo(PhpBundle.message("framework.composer.path.form.empty.path.to.composer.phar"), component);
    }
    final File pathFile = new File(pathToPhar);
    if (!pathFile.exists()) {
      return new ValidationInfo(PhpBundle.message("framework.composer.file.0.is.not.found", pathToPhar), component);
    }
    if (pathFile.isDirectory()) {
      return new ValidationInfo(PhpBundle.message("framework.composer.path.validation.0.is.a.directory", pathToPhar), component);
    }
    return null;
  }

  private static ValidationInfo validateComposerJsonPath(TextFieldWithBrowseButton pathField) {
    final String pathToComposerJson = pathField.getText();
    JComponent component = pathField.getChildComponent();
    if (StringUtil.isEmptyOrSpaces(pathToComposerJson)) {
      return new ValidationInfo(PhpBundle.message("framework.composer.path.form.empty.path.to.composer.json"), component);
    }
    final File pathFile = new File(pathToComposerJson);
    if (!pathFile.exists()) {
      return new ValidationInfo(PhpBundle.message("framework.composer.file.0.is.not.found", pathToComposerJson), component);
    }
    if (pathFile.isDirectory()) {
      return new ValidationInfo(PhpBundle.message("framework.composer.path.validation.0.is.a.directory", pathToComposerJson), component);
    }
    if (!"composer.json".equals(pathFile.getName())) {
      return new ValidationInfo(PhpBundle.message("framework.composer.selected.file.is.not.composer.json"), component);
    }
    return null;
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(6, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myPathTextField = new TextFieldWithBrowseButton();
    myPathTextField.setText("");
    myMainPanel.add(myPathTextField,
                    new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 6,
                                        GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myDownloadLabel = new HyperlinkLabel();
    myMainPanel.add(myDownloadLabel, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                         GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                         GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                         null, null, null));
    final JLabel label1 = new JLabel();
    $$$loadLabelText$$$(label1, ResourceBundle.getBundle("messages/PhpBundle").getString("framework.composer.path.form.path.label"));
    myMainPanel.add(label1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myErrorLabel = new JLabel();
    myErrorLabel.setText("Label");
    myMainPanel.add(myErrorLabel, new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_SOUTHWEST, GridConstraints.FILL_NONE,
                                                      GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW |
                                                      GridConstraints.SIZEPOLICY_WANT_GROW,
                                                      GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW |
                                                      GridConstraints.SIZEPOLICY_WANT_GROW, null,
                                                      null, null));
    final Spacer spacer1 = new Spacer();
    myMainPanel.add(spacer1, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                                 GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                 GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    myConfigPanel = new JPanel();
    myConfigPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myMainPanel.add(myConfigPanel, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                       GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                       GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                       null, null, null, 0, true));
    myConfigPathTextField = new TextFieldWithBrowseButton();
    myConfigPanel.add(myConfigPathTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                                 6, GridConstraints.SIZEPOLICY_FIXED,
                                                                 null, null, null));
    final JLabel label2 = new JLabel();
    label2.setText("Path to composer.json:");
    label2.setDisplayedMnemonic('C');
    label2.setDisplayedMnemonicIndex(8);
    myConfigPanel.add(label2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                  GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myAddPackagesAsLibrariesCheckBox = new JBCheckBox();
    myAddPackagesAsLibrariesCheckBox.setText("Add packages as libraries");
    myAddPackagesAsLibrariesCheckBox.setMnemonic('A');
    myAddPackagesAsLibrariesCheckBox.setDisplayedMnemonicIndex(0);
    myConfigPanel.add(myAddPackagesAsLibrariesCheckBox,
                      new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                          GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
    myInterpretersComboPlaceholder = new JPanel();
    myInterpretersComboPlaceholder.setLayout(new BorderLayout(0, 0));
    myMainPanel.add(myInterpretersComboPlaceholder,
                    new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JLabel label3 = new JLabel();
    $$$loadLabelText$$$(label3, ResourceBundle.getBundle("messages/PhpBundle").getString("framework.composer.path.dlg.path.to.php.executable"));
    myMainPanel.add(label3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    label1.setLabelFor(myPathTextField);
    label2.setLabelFor(myConfigPathTextField);
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() { return myMainPanel; }

  /**
   * @noinspection ALL
   */
  private void $$$loadLabelText$$$(JLabel component, String text) {
    StringBuffer result = new StringBuffer();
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
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    component.setText(result.toString());
    if (haveMnemonic) {
      component.setDisplayedMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
