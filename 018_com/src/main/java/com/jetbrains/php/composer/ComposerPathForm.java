package com.jetbrains.php.composer;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.util.PhpConfigurationUtil;

import java.awt.Insets;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.Nullable;

public class ComposerPathForm {

  private TextFieldWithBrowseButton myPathTextField;
  private HyperlinkLabel myDownloadLabel;
  private JPanel myMainPanel;
  private JLabel myErrorLabel;
  private TextFieldWithBrowseButton myConfigPathTextField;
  private JPanel myConfigPanel;
  private final boolean myShowConfig;

  public ComposerPathForm(@Nullable Project project, @Nullable final Runnable validationListener, boolean showConfig) {
    myShowConfig = showConfig;
    $$$setupUI$$$();
    myConfigPanel.setVisible(showConfig);
    myPathTextField.addBrowseFolderListener(null, ComposerUtils.createPharBrowserListener(myPathTextField, myMainPanel));
    myDownloadLabel.setHyperlinkText(PhpBundle.message("framework.composer.path.form.download.label"));
    myErrorLabel.setVisible(true);
    myErrorLabel.setIcon(UIUtil.getBalloonWarningIcon());
    validatePaths();
    final DocumentAdapter documentAdapter = new DocumentAdapter() {

      @Override
      protected void textChanged(DocumentEvent e) {
        validatePaths();
      }
    };
    myPathTextField.getTextField().getDocument().addDocumentListener(documentAdapter);
    if (validationListener != null) {
      final DocumentAdapter listener = new DocumentAdapter() {

        @Override
        protected void textChanged(DocumentEvent e) {
          validationListener.run();
        }
      };
      myPathTextField.getTextField().getDocument().addDocumentListener(listener);
    }
    PhpConfigurationUtil.setUpDownloadLink(project, "https://getcomposer.org/composer.phar", "composer.phar",
                                           myDownloadLabel, myPathTextField, myMainPanel);

    if (!myShowConfig) {
      return;
    }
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
    FileChooserDescriptor singleFileDescriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor();
    myConfigPathTextField.addBrowseFolderListener(null,
        new ComponentWithBrowseButton.BrowseFolderActionListener<JTextField>(
            PhpBundle.message("framework.composer.path.dialog.path.to.composer.json"),
            PhpBundle.message("framework.composer.path.dialog.specify.composer.json"),
            myConfigPathTextField, null, singleFileDescriptor,
            TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT) {

          @Override
          @Nullable
          protected VirtualFile getInitialFile() {
            final String text = myConfigPathTextField.getText();
            if (StringUtil.isEmpty(text)) {
              VirtualFile file = ComposerUtils.findFileInProject(myMainPanel, "composer.json");
              if (file != null) {
                return file;
              }
            }
            return super.getInitialFile();
          }
        }
    );
  }

  private void validatePaths() {
    final ValidationInfo info = validate();
    myErrorLabel.setText(info != null ? info.message : "");
    myErrorLabel.setVisible(info != null);
  }

  public JComponent getContentPane() {
    return myMainPanel;
  }

  public boolean isModified(ComposerDataService storage) {
    final String oldPath = StringUtil.nullize(storage.getPath());
    final String newPath = StringUtil.nullize(myPathTextField.getText());
    if (!(oldPath == null ? newPath == null : oldPath.equals(newPath))) {
      return true;
    }
    if (!myShowConfig) {
      return false;
    }

    final String oldConfigPath = StringUtil.nullize(storage.getConfigPath());
    final String newConfigPath = StringUtil.nullize(myConfigPathTextField.getText());
    return !(oldConfigPath == null ? newConfigPath == null : oldConfigPath.equals(newConfigPath));
  }

  public void apply(ComposerDataService storage) {
    storage.setPath(StringUtil.nullize(myPathTextField.getText()));
    if (myShowConfig) {
      storage.setConfigPath(StringUtil.nullize(myConfigPathTextField.getText()));
    }
  }

  public void reset(ComposerDataService storage) {
    myPathTextField.setText(StringUtil.nullize(storage.getPath()));
    if (myShowConfig) {
      myConfigPathTextField.setText(StringUtil.nullize(storage.getConfigPath()));
    }
  }

  public ValidationInfo validate() {
    final ValidationInfo pathValidateInfo = validateComposerPharPath(myPathTextField);
    if (pathValidateInfo != null) {
      return pathValidateInfo;
    }
    if (!myShowConfig) {
      return null;
    }
    return validateComposerJsonPath(myConfigPathTextField);
  }

  public static ValidationInfo validateComposerPharPath(TextFieldWithBrowseButton textFieldWithBrowseButton) {
    String pathToComposer = textFieldWithBrowseButton.getText();
    final JComponent component = textFieldWithBrowseButton.getChildComponent();
    if (StringUtil.isEmptyOrSpaces(pathToComposer)) {
      return new ValidationInfo(PhpBundle.message("framework.composer.path.form.empty.path.to.composer.phar"), component);
    }
    final File file = new File(pathToComposer);
    if (!file.exists()) {
      return new ValidationInfo(PhpBundle.message("framework.composer.file.0.is.not.found", pathToComposer), component);
    }
    if (file.isDirectory()) {
      return new ValidationInfo(PhpBundle.message("framework.composer.path.validation.0.is.a.directory", pathToComposer), component);
    }
    return null;
  }

  public static ValidationInfo validateComposerJsonPath(TextFieldWithBrowseButton textFieldWithBrowseButton) {
    String pathToComposer = textFieldWithBrowseButton.getText();
    final JComponent component = textFieldWithBrowseButton.getChildComponent();
    if (StringUtil.isEmptyOrSpaces(pathToComposer)) {
      return new ValidationInfo(PhpBundle.message("framework.composer.path.form.empty.path.to.composer.json"), component);
    }
    final File file = new File(pathToComposer);
    if (!file.exists()) {
      return new ValidationInfo(PhpBundle.message("framework.composer.file.0.is.not.found", pathToComposer), component);
    }
    if (file.isDirectory()) {
      return new ValidationInfo(PhpBundle.message("framework.composer.path.validation.0.is.a.directory", pathToComposer), component);
    }
    if (!"composer.json".equals(file.getName())) {
      return new ValidationInfo(PhpBundle.message("framework.composer.selected.file.is.not.composer.json"), component);
    }
    return null;
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1));
    myPathTextField = new TextFieldWithBrowseButton();
    myPathTextField.setText("");
    myMainPanel.add(myPathTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myDownloadLabel = new HyperlinkLabel();
    myMainPanel.add(myDownloadLabel, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JLabel label1 = new JLabel();
    loadLabelText(label1, ResourceBundle.getBundle("messages/PhpBundle").getString("framework.composer.path.form.path.label"));
    myMainPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myErrorLabel = new JLabel();
    myErrorLabel.setText("Label");
    myMainPanel.add(myErrorLabel, new GridConstraints(4, 0, 1, 2, GridConstraints.ANCHOR_SOUTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final Spacer spacer1 = new Spacer();
    myMainPanel.add(spacer1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    myConfigPanel = new JPanel();
    myConfigPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    myMainPanel.add(myConfigPanel, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    myConfigPathTextField = new TextFieldWithBrowseButton();
    myConfigPanel.add(myConfigPathTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label2 = new JLabel();
    label2.setText("Path to composer.json:");
    label2.setDisplayedMnemonic('C');
    label2.setDisplayedMnemonicIndex(8);
    myConfigPanel.add(label2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }

  private void loadLabelText(JLabel label, String text) {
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
    label.setText(result.toString());
    if (haveMnemonic) {
      label.setDisplayedMnemonic(mnemonic);
      label.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

}
