/*
 * Shows a modal dialog that asks for a PHP file name and an extension, then gives the resulting
 * path and template data to its caller through CreateFromTemplateDataProvider. The constructor
 * builds the Swing layout, fills the extension combo with the registered PHP extensions and
 * preselects the one remembered in project settings. It then calls init, which adds speed search
 * to the combo and lets Up/Down in the name field change the extension. On OK the path is checked
 * against the target directory by NewPhpBaseAction.isValidFilePath, and the chosen extension is
 * saved back to settings for the next time the dialog opens.
 */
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
import com.jetbrains.php.templates.CreateFromTemplateDataProvider;
import com.jetbrains.php.templates.PhpFileTemplateUtil;
import com.jetbrains.php.templates.PhpTemplatesSettings;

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

public class NewPhpFileDialog extends DialogWrapper implements CreateFromTemplateDataProvider {
  private JPanel myMainPanel;
  /**
   * Holds only String items from the registered extension list, which is why getExtension and the
   * speed search cast the items to String.
   */
  protected JComboBox myExtensionComboBox;
  /**
   * An icon-only label beside the name field, hinting that Up/Down switch the extension.
   */
  private JLabel myExtensionUpDownHint;
  private EditorTextField myFileNameField;


  private final Project myProject;
  protected final PsiDirectory myDirectory;

  public NewPhpFileDialog(@NotNull Project project, @NotNull PsiDirectory dir) {
    super(project);
    myProject = project;
    myDirectory = dir;
    // Must run first, because it creates the combo, hint label and name field used below; init
    // comes last because DialogWrapper builds its window from the panel that setupUI creates.
    setupUI();
    String[] allExtensions = PhpFileTemplateUtil.getRegisteredPhpFileExtensions();
    myExtensionComboBox.setModel(new DefaultComboBoxModel<>(allExtensions));
    final PhpTemplatesSettings templatesSettings = PhpTemplatesSettings.getInstance(project);
    // indexOf gives -1 when the remembered extension is unset or no longer registered, so the
    // first extension is selected instead.
    int latestExtensionIndex = ArrayUtil.indexOf(allExtensions, templatesSettings.NEW_PHP_FILE_LAST_EXTENSION);
    if (latestExtensionIndex > -1) {
      myExtensionComboBox.setSelectedIndex(latestExtensionIndex);
    }
    else {
      myExtensionComboBox.setSelectedIndex(0);
    }

    myExtensionUpDownHint.setIcon(PlatformIcons.UP_DOWN_ARROWS);

    init();
  }

  @Override
  protected void init() {
    setTitle(PhpBundle.message("actions.new.php.file.dialog.title"));

    // The speed search object is not stored; constructing it is enough to attach type-to-find to
    // the combo.
    new ComboboxSpeedSearch(myExtensionComboBox) {
      @Override
      protected String getElementText(Object o) {
        return (String)o;
      }
    };

    final KeyboardShortcut upShortcut =
      new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), null);
    final KeyboardShortcut downShortcut =
      new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), null);

    final AnAction action = new AnAction() {
      public void actionPerformed(AnActionEvent e) {
        if (e.getInputEvent() instanceof KeyEvent) {
          final int keyCode = ((KeyEvent)e.getInputEvent()).getKeyCode();
          // Any other key leaves shift at 0, so the current item is simply selected again.
          int shift = 0;
          if (keyCode == KeyEvent.VK_DOWN) {
            shift = 1;
          }
          else if (keyCode == KeyEvent.VK_UP) {
            shift = -1;
          }
          final int itemsCount = myExtensionComboBox.getModel().getSize();
          int newIndex = myExtensionComboBox.getSelectedIndex() + shift;
          // Example with 3 items: Up on index 0 gives -1, and cycle scrolling wraps it to (-1+3)%3
          // = 2, the last item; Down on index 2 gives 3, which wraps to (3+3)%3 = 0. With cycle
          // scrolling off, the selection stays where it is.
          if (newIndex < 0 || newIndex >= itemsCount) {
            if (!UISettings.getInstance().CYCLE_SCROLLING) {
              return;
            }
            newIndex = (newIndex + itemsCount) % itemsCount;
          }
          myExtensionComboBox.setSelectedIndex(newIndex);
        }
      }
    };

    // The shortcuts are bound to the name field, not the combo, so the extension can be changed
    // while focus and typing stay in the name field.
    action.registerCustomShortcutSet(new CustomShortcutSet(new Shortcut[]{upShortcut, downShortcut}), myFileNameField);
    super.init();
  }

  protected String getDimensionServiceKey() {
    return "NewPhpFileDialog";
  }

  @Override
  protected ValidationInfo doValidate() {
    // A null message means the path is valid; an error is shown against the name field.
    final String message = NewPhpBaseAction.isValidFilePath(getFilePath(), myDirectory);
    if (message != null) {
      return new ValidationInfo(message, myFileNameField);
    }
    return null;
  }

  @Override
  protected void doOKAction() {
    final PhpTemplatesSettings settings = PhpTemplatesSettings.getInstance(myProject);
    // The extension is saved before super.doOKAction closes the dialog, so it is only remembered
    // when the user confirms.
    settings.NEW_PHP_FILE_LAST_EXTENSION = getExtension();
    super.doOKAction();
  }

  /**
   * Returning true asks DialogWrapper to defer validation instead of flagging errors while the
   * user types.
   */
  protected boolean postponeValidation() {
    return true;
  }

  @Override
  protected JComponent createCenterPanel() {
    return myMainPanel;
  }

  public JComponent getPreferredFocusedComponent() {
    return myFileNameField;
  }

  @Override
  @NotNull
  public String getFilePath() {
    // Example: with extension "php" and name "index.php", PhpNameUtil.getExtension yields "php",
    // the two match and the name is returned unchanged; otherwise PhpNameUtil.getFullFileName
    // combines the name and the selected extension. An IllegalStateException is thrown only when
    // that call returns null.
    final String extension = getExtension();
    final String fileName = getFileName();
    final String originalExtension = PhpNameUtil.getExtension(fileName);
    if (extension.equals(originalExtension)) {
      if (fileName != null) return fileName;
    }
    else {
      final String result = PhpNameUtil.getFullFileName(fileName, extension);
      if (result != null) return result;
    }
    throw new IllegalStateException();
  }

  @Override
  public @NotNull String getTemplateName() {
    // Every file created through this dialog uses this one fixed template.
    return "PHP File";
  }

  @Override
  @NotNull
  public Properties getProperties(final PsiDirectory directory) {
    // No extra template variables are supplied beyond what the template engine provides.
    return new Properties();
  }

  @NotNull
  private String getFileName() {
    // Trimming keeps leading and trailing spaces out of both the extension check and the final
    // path.
    return myFileNameField.getText().trim();
  }

  @NotNull
  private String getExtension() {
    return (String)myExtensionComboBox.getSelectedItem();
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   *
   * @noinspection ALL
   */
  private void setupUI() {
    myMainPanel = new JPanel();
    // A 3x3 grid: row 0 holds the name label, name field and arrow hint; row 1 holds the extension
    // label and combo; row 2 holds a spacer that takes up spare vertical space.
    myMainPanel.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JLabel label1 = new JLabel();
    this.loadLabelText(label1, ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.php.base.dialog.label.file.name"));
    myMainPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myExtensionComboBox = new JComboBox();
    myMainPanel.add(myExtensionComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label2 = new JLabel();
    this.loadLabelText(label2, ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.php.base.dialog.label.extension"));
    myMainPanel.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myExtensionUpDownHint = new JLabel();
    myExtensionUpDownHint.setText("");
    myMainPanel.add(myExtensionUpDownHint, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myFileNameField = new EditorTextField();
    myMainPanel.add(myFileNameField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    myMainPanel.add(spacer1, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    // Links the extension label to the combo, so the label's mnemonic moves focus to the combo.
    label2.setLabelFor(myExtensionComboBox);
  }

  /**
   * @noinspection ALL
   */
  private void loadLabelText(JLabel component, String text) {
    // Strips '&' markers from the text. Example: "&File name" becomes "File name" with mnemonic
    // 'F' at index 0. "&&" gives a literal '&', a trailing lone '&' is dropped by the break, and
    // only the first marker becomes the mnemonic.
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

  /**
   * @noinspection ALL
   */
  public JComponent getRootComponent() {
    // Returns the same panel that createCenterPanel hands to the dialog.
    return myMainPanel;
  }

}
