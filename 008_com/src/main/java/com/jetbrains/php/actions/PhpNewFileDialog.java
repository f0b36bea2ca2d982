package com.jetbrains.php.actions;

import com.intellij.ide.ui.UISettings;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.actionSystem.Shortcut;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.psi.PsiDirectory;
import com.intellij.ui.ComboboxSpeedSearch;
import com.intellij.ui.EditorTextField;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ArrayUtil;
import com.intellij.util.PlatformIcons;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.templates.PhpCreateFileFromTemplateDataProvider;
import com.jetbrains.php.templates.PhpFileTemplateUtil;
import com.jetbrains.php.templates.PhpTemplatesSettings;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;

public class PhpNewFileDialog extends DialogWrapper implements PhpCreateFileFromTemplateDataProvider {
  private static final int INIT_FILE_NAME_LENGTH = 30;
  private JPanel myMainPanel;
  protected JComboBox myExtensionComboBox;
  private JLabel myExtensionUpDownHint;
  private EditorTextField myFileNameField;

  @NotNull
  private final Project myProject;
  @NotNull
  protected final PsiDirectory myDirectory;

  public PhpNewFileDialog(@NotNull Project project, @NotNull PsiDirectory directory) {
    super(project);
    myProject = project;
    myDirectory = directory;

    $$$setupUI$$$();

    String[] registeredExtensions = PhpFileTemplateUtil.getRegisteredPhpFileExtensions();
    myExtensionComboBox.setModel(new DefaultComboBoxModel(registeredExtensions));
    // remember the last used extension
    final int indexOfLast =
      ArrayUtil.indexOf(registeredExtensions,
                        PhpTemplatesSettings.getInstance(project).NEW_PHP_FILE_LAST_EXTENSION);
    if (indexOfLast > -1) {
      myExtensionComboBox.setSelectedIndex(indexOfLast);
    }
    else {
      myExtensionComboBox.setSelectedIndex(0);
    }
    myExtensionUpDownHint.setIcon(PlatformIcons.UP_DOWN_ARROWS);
    myExtensionUpDownHint.setToolTipText(PhpBundle.message("actions.new.php.base.arrows.extension.tooltip"));

    init();
  }

  @Override
  protected void init() {
    setTitle(PhpBundle.message("actions.new.php.file.dialog.title"));
    new ComboboxSpeedSearch(myExtensionComboBox) {
      @Override
      protected String getElementText(Object element) {
        return (String)element;
      }
    };
    KeyboardShortcut upShortcut = new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), null);
    KeyboardShortcut downShortcut = new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), null);
    final AnAction cbAction = getCbArrowAction(myExtensionComboBox);
    cbAction.registerCustomShortcutSet(new CustomShortcutSet(new Shortcut[]{upShortcut, downShortcut}), myFileNameField);

    super.init();
  }

  @NotNull
  public static AnAction getCbArrowAction(final JComboBox comboBox) {
    return new AnAction() {
      @Override
      public void actionPerformed(final AnActionEvent e) {
        if (e.getInputEvent() instanceof KeyEvent)  {
          final int keyCode = ((KeyEvent)e.getInputEvent()).getKeyCode();
          final int sign = keyCode == KeyEvent.VK_DOWN ? 1 : keyCode == KeyEvent.VK_UP ? -1 : 0;
          final int count = comboBox.getModel().getSize();
          int idx = comboBox.getSelectedIndex() + sign;
          if (idx < 0 || idx >= count) {
            if (!UISettings.getInstance().CYCLE_SCROLLING) {
              return;
            }
            idx = (idx + count) % count;
          }
          comboBox.setSelectedIndex(idx);
        }
      }
    };
  }

  @Override
  protected String getDimensionServiceKey() {
    return "NewPhpFileDialog";
  }

  @Override
  protected ValidationInfo doValidate() {
    String filePath = getFilePath();

    String errorMsg = PhpNewBaseAction.isValidFilePath(filePath, myDirectory);
    if (errorMsg != null) {
      return new ValidationInfo(errorMsg, myFileNameField);
    }

    return null;
  }

  @Override
  protected void doOKAction() {
    PhpTemplatesSettings settings = PhpTemplatesSettings.getInstance(myProject);
    settings.NEW_PHP_FILE_LAST_EXTENSION = getExtension();
    super.doOKAction();
  }

  @Override
  protected boolean postponeValidation() {
    return true;
  }

  @Override
  protected JComponent createCenterPanel() {
    //Set size of textbox so it is long enough for typical file name
    Font font = myFileNameField.getFont();
    if (font != null) {
      FontMetrics metrics = myFileNameField.getFontMetrics(font);
      int newWidth = metrics.charWidth('a') * INIT_FILE_NAME_LENGTH;
      myFileNameField.setPreferredWidth(newWidth);
    }

    return myMainPanel;
  }

  public JComponent getPreferredFocusedComponent() {
    return myFileNameField;
  }

  @NotNull
  public String getFilePath() {
    String extension = getExtension();
    String fileName = getFileName();
    String fileExt = PhpNameUtil.getExtension(fileName);
    if (extension.equals(fileExt)) {
      return fileName;
    }
    else {
      return PhpNameUtil.getFullFileName(fileName, extension);
    }
  }

  @NotNull
  public PsiDirectory getBaseDirectory() {
    return myDirectory;
  }

  @NotNull
  public String getTemplateName() {
    return "PHP File";
  }

  @NotNull
  public Properties getProperties(@NotNull PsiDirectory beingCreatedDirectory) {
    return new Properties();
  }

  @NotNull
  private String getFileName() {
    return myFileNameField.getText().trim();
  }

  @NotNull
  private String getExtension() {
    return (String)myExtensionComboBox.getSelectedItem();
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    final JPanel panel1 = new JPanel();
    myMainPanel = panel1;
    panel1.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JLabel label1 = new JLabel();
    this.$$$loadLabelText$$$(label1,
                             ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.php.base.dialog.label.file.name"));
    panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                              GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null,
                                                              null));
    final JComboBox comboBox1 = new JComboBox();
    myExtensionComboBox = comboBox1;
    panel1.add(comboBox1, new GridConstraints(1, 1, 1, 2, GridConstraints.ANCHOR_WEST,
                                                              GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW,
                                                              GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label2 = new JLabel();
    this.$$$loadLabelText$$$(label2,
                             ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.php.base.dialog.label.extension"));
    panel1.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                              GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null,
                                                              null));
    final JLabel label3 = new JLabel();
    myExtensionUpDownHint = label3;
    label3.setText("");
    panel1.add(label3, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                              GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null,
                                                              null));
    EditorTextField editorTextField = new EditorTextField();
    myFileNameField = editorTextField;
    panel1.add(myFileNameField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                              GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                              GridConstraints.SIZEPOLICY_FIXED,
                                                              null, null, null));
    final Spacer spacer1 = new Spacer();
    panel1.add(spacer1, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                                              GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null,
                                                              null));
    label2.setLabelFor(comboBox1);
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }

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
