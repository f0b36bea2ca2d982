/*
 * Shows a dialog for creating a PHP file from the "PHP File" template, with a file name field and
 * a combo box of registered PHP extensions. The constructor builds the Swing form, fills the combo
 * box and preselects the extension used last, then calls init. That installs speed search and lets
 * Up/Down keys in the name field step through the extensions. On OK the full path is validated,
 * and the chosen extension is saved to the project's template settings for next time. The
 * data-provider methods give the template machinery the path, the directory, the template name and
 * an empty property set.
 */
package com.jetbrains.php.actions;

import com.intellij.ide.ui.UISettings;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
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
  /**
   * Preferred width of the name field, counted in characters.
   */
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

    // Must run first: every later step, including init, uses the components it creates.
    setupUI();

    final String[] registeredExtensions = PhpFileTemplateUtil.getRegisteredPhpFileExtensions();
    myExtensionComboBox.setModel(new DefaultComboBoxModel(registeredExtensions));

    // Falls back to the first extension when the remembered one is not registered.
    int indexOfLast = ArrayUtil.indexOf(registeredExtensions, PhpTemplatesSettings.getInstance(project).NEW_PHP_FILE_LAST_EXTENSION);
    if (indexOfLast > -1) {
      myExtensionComboBox.setSelectedIndex(indexOfLast);
    }
    else {
      myExtensionComboBox.setSelectedIndex(0);
    }

    myExtensionUpDownHint.setIcon(PlatformIcons.UP_DOWN_ARROWS);
    myExtensionUpDownHint.setToolTipText(PhpBundle.message("actions.new.php.base.arrows.extension.tooltip"));

    // Called last because the overridden init attaches the key action to the name field and then
    // lets DialogWrapper build the dialog around the ready panel.
    init();
  }

  @Override
  protected void init() {
    setTitle(PhpBundle.message("actions.new.php.file.dialog.title"));

    // Items are matched by their own text, since the model holds extension strings.
    new ComboboxSpeedSearch(myExtensionComboBox) {
      @Override
      protected String getElementText(Object element) {
        return (String)element;
      }
    };

    KeyboardShortcut UP = new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), null);
    KeyboardShortcut DOWN = new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), null);

    // Up/Down in the file name field switch the selected extension
    AnAction action = new AnAction() {
      @Override
      public void actionPerformed(final AnActionEvent e) {
        if (e.getInputEvent() instanceof KeyEvent) {
          int keyCode = ((KeyEvent)e.getInputEvent()).getKeyCode();
          // Down moves forward one, Up moves back one, and any other key gives 0 and keeps the
          // selection.
          int delta = (keyCode == KeyEvent.VK_DOWN) ? 1 : (keyCode == KeyEvent.VK_UP) ? -1 : 0;

          int size = myExtensionComboBox.getModel().getSize();
          int next = myExtensionComboBox.getSelectedIndex() + delta;

          // Stepping past either end wraps only when cycle scrolling is on; with three items, Down
          // from index 2 gives (3+3)%3 = 0 and Up from index 0 gives (-1+3)%3 = 2. Otherwise the
          // key is ignored.
          if (next < 0 || next >= size) {
            if (!UISettings.getInstance().CYCLE_SCROLLING) {
              return;
            }

            next = (next + size) % size;
          }

          myExtensionComboBox.setSelectedIndex(next);
        }
      }
    };
    // Bound to the name field, so the extension can be changed without moving focus away from
    // typing.
    action.registerCustomShortcutSet(new CustomShortcutSet(UP, DOWN), myFileNameField);
    super.init();
  }

  @Override
  protected String getDimensionServiceKey() {
    // Key under which DialogWrapper remembers this dialog's size and location.
    return "NewPhpFileDialog";
  }

  @Override
  protected ValidationInfo doValidate() {
    String baseDir = getFilePath();
    // The check is made on the full path, extension included, and any error is shown at the name
    // field.
    String errorMessage = PhpNewBaseAction.isValidFilePath(baseDir, myDirectory);
    if (errorMessage != null) {
      return new ValidationInfo(errorMessage, myFileNameField);
    }

    return null;
  }

  @Override
  protected void doOKAction() {
    // The extension is remembered only when the dialog is confirmed, not when it is cancelled.
    PhpTemplatesSettings.getInstance(myProject).NEW_PHP_FILE_LAST_EXTENSION = getExtension();
    super.doOKAction();
  }

  @Override
  protected boolean postponeValidation() {
    // Validation waits until OK is pressed instead of running while the user types.
    return true;
  }

  @Override
  protected JComponent createCenterPanel() {
    // size the file name field to fit INIT_FILE_NAME_LENGTH characters
    Font font = myFileNameField.getFont();
    if (font != null) {
      final FontMetrics fontMetrics = myFileNameField.getFontMetrics(font);
      // For example, with 'a' at 7 pixels the field asks for 7 * 30 = 210 pixels.
      int width = fontMetrics.charWidth('a') * INIT_FILE_NAME_LENGTH;
      myFileNameField.setPreferredWidth(width);
    }
    return myMainPanel;
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    return myFileNameField;
  }

  @Override
  @NotNull
  public String getFilePath() {
    // A name whose own extension, as reported by PhpNameUtil, already equals the chosen one is
    // returned unchanged; any other name is joined with the chosen extension by getFullFileName.
    String chosenExtension = getExtension();
    String filename = getFileName();
    String extension = PhpNameUtil.getExtension(filename);
    if (chosenExtension.equals(extension)) {
      return filename;
    }

    @SuppressWarnings("ConstantConditions")
    @NotNull
    String res = PhpNameUtil.getFullFileName(filename, chosenExtension);
    return res;
  }

  @Override
  @NotNull
  public PsiDirectory getBaseDirectory() {
    @NotNull PsiDirectory directory = myDirectory;
    return directory;
  }

  @Override
  @NotNull
  public String getTemplateName() {
    //noinspection ConstantConditions
    return "PHP File";
  }

  @Override
  @NotNull
  public Properties getProperties(@NotNull PsiDirectory directory) {
    // No extra template properties are supplied; the directory argument is ignored.
    @SuppressWarnings("ConstantConditions")
    @NotNull Properties res = new Properties();
    return res;
  }

  @NotNull
  private String getFileName() {
    // Surrounding whitespace is dropped, so a name typed with stray spaces still forms a valid
    // path.
    String trim = myFileNameField.getText().trim();
    //noinspection ConstantConditions
    return trim;
  }

  @NotNull
  private String getExtension() {
    // The cast holds because the model is built from the string array of registered extensions.
    String selectedItem = (String)myExtensionComboBox.getSelectedItem();
    //noinspection ConstantConditions
    return selectedItem;
  }

  /** @noinspection ALL */
  private void setupUI() {
    myMainPanel = new JPanel();
    // Three-by-three grid: row 0 holds the name label, the name field and the arrows hint; row 1
    // holds the extension label and the combo box spanning two columns; row 2 holds a vertical
    // spacer.
    myMainPanel.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JLabel label1 = new JLabel();
    loadLabelText(label1, ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.php.base.dialog.label.file.name"));
    myMainPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myExtensionComboBox = new JComboBox();
    myMainPanel.add(myExtensionComboBox, new GridConstraints(1, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
                                                             GridConstraints.SIZEPOLICY_CAN_GROW,
                                                             GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label2 = new JLabel();
    loadLabelText(label2, ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.php.base.dialog.label.extension"));
    myMainPanel.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myExtensionUpDownHint = new JLabel();
    myExtensionUpDownHint.setText("");
    myMainPanel.add(myExtensionUpDownHint, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                               GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null,
                                                               null, null));
    myFileNameField = new EditorTextField();
    final GridConstraints gridConstraints = new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW |
                                                                GridConstraints.SIZEPOLICY_WANT_GROW,
                                                                GridConstraints.SIZEPOLICY_FIXED, null, null, null);
    myMainPanel.add(myFileNameField, gridConstraints);
    final Spacer spacer1 = new Spacer();
    // Takes up spare height so the two rows stay at the top.
    myMainPanel.add(spacer1, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                                 GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                 GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                 null, null, null));
    // Makes the extension label's mnemonic move focus to the combo box.
    label2.setLabelFor(myExtensionComboBox);
  }

  /** @noinspection ALL */
  private void loadLabelText(JLabel label, String text) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    // Strips '&' markers: "&File name" shows as "File name" with mnemonic 'F' at index 0, and a
    // '&' at the very end is dropped.
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) break;
        // Only the first marker sets the mnemonic, and "&&" appends one literal '&', so "A&&B"
        // shows as "A&B".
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

  /** @noinspection ALL */
  public JComponent getRootComponent() { return myMainPanel; }

  /**
   * Returns, without registering it, an action that gives any combo box the same Up/Down stepping
   * and wrap rule as the action in init; the caller must register its shortcuts.
   */
  @NotNull
  public static AnAction getCbArrowAction(final JComboBox extensionComboBox) {
    final AnAction action = new AnAction() {
      public void actionPerformed(AnActionEvent e) {
        if (e.getInputEvent() instanceof KeyEvent) {
          final int newKeyCode = ((KeyEvent)e.getInputEvent()).getKeyCode();
          final int toAdd = (newKeyCode == KeyEvent.VK_DOWN) ? 1 : (newKeyCode == KeyEvent.VK_UP) ? -1 : 0;

          final int modelSize = extensionComboBox.getModel().getSize();
          int newIndex = extensionComboBox.getSelectedIndex() + toAdd;
          if (newIndex < 0 || newIndex >= modelSize) {
            // Reads the cycle scrolling setting through its getter rather than the field used in
            // init.
            if (!UISettings.getInstance().getCycleScrolling()) return;
            newIndex = (newIndex + modelSize) % modelSize;
          }
          extensionComboBox.setSelectedIndex(newIndex);
        }
      }
    };
    return action;
  }
}
