/*
 * Asks the user for a PHP file name and one of the registered PHP extensions, then acts as the
 * provider from which file-from-template creation reads the target path, base directory and
 * template name. The constructor builds the Swing layout, fills the extension combo box and
 * preselects the extension remembered from the last confirmed dialog. init adds speed search and
 * makes Up/Down typed in the name field move the combo selection. Validation is postponed and
 * checks the composed path against the directory; confirming stores the chosen extension back into
 * the project's template settings.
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
  private javax.swing.JPanel myMainPanel;
  protected javax.swing.JComboBox myExtensionComboBox;
  private javax.swing.JLabel myExtensionUpDownHint;
  private com.intellij.ui.EditorTextField myFileNameField;
  @NotNull
  private final Project myProject;
  @NotNull
  protected final PsiDirectory myDirectory;

  public PhpNewFileDialog(@NotNull Project project, @NotNull PsiDirectory directory) {
    super(project);
    myProject = project;
    myDirectory = directory;

    // Must run first: it creates the combo box, hint label, name field and panel that the
    // following lines and init use.
    setupUI();

    String[] extensions = PhpFileTemplateUtil.getRegisteredPhpFileExtensions();
    myExtensionComboBox.setModel(new DefaultComboBoxModel<>(extensions));
    // The index is -1 when the remembered extension is not among the registered ones, so selection
    // falls back to the first entry; this relies on at least one extension being registered.
    int index = ArrayUtil.indexOf(extensions, PhpTemplatesSettings.getInstance(project).NEW_PHP_FILE_LAST_EXTENSION);

    if (index > -1) {
      myExtensionComboBox.setSelectedIndex(index);
    }
    else {
      myExtensionComboBox.setSelectedIndex(0);
    }
    myExtensionUpDownHint.setIcon(PlatformIcons.UP_DOWN_ARROWS);
    myExtensionUpDownHint.setToolTipText(PhpBundle.message("actions.new.php.base.arrows.extension.tooltip"));
    // Calls the override below, so the title, speed search and arrow shortcuts are set up after
    // all fields exist.
    init();
  }

  @Override
  protected void init() {
    setTitle(PhpBundle.message("actions.new.php.file.dialog.title"));

    // The speed search object attaches itself to the combo box; the cast holds because the model
    // contains only the extension strings.
    new ComboboxSpeedSearch(myExtensionComboBox) {
      protected String getElementText(Object element) {
        return ((String)element);
      }
    };

    final KeyboardShortcut upShortcut = new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), null);
    final KeyboardShortcut downShortcut = new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), null);
    final AnAction extensionArrow = getCbArrowAction(myExtensionComboBox);
    // Bound to the file name field, so the extension can be changed with the arrow keys without
    // leaving the text field.
    extensionArrow.registerCustomShortcutSet(new CustomShortcutSet(new Shortcut[]{upShortcut, downShortcut}), myFileNameField);

    // Kept last because the base init builds the dialog and calls createCenterPanel, which needs
    // the configured field.
    super.init();
  }

  @NotNull
  public static AnAction getCbArrowAction(final JComboBox extensionComboBox) {
    final AnAction action = new AnAction() {
      public void actionPerformed(AnActionEvent e) {
        // Only key events carry a key code; the action ignores invocations from anything else.
        if (e.getInputEvent() instanceof KeyEvent) {
          final int newKeyCode = ((KeyEvent)e.getInputEvent()).getKeyCode();
          final int toAdd = (newKeyCode == KeyEvent.VK_DOWN) ? 1 : (newKeyCode == KeyEvent.VK_UP) ? -1 : 0;

          final int modelSize = extensionComboBox.getModel().getSize();
          int newIndex = extensionComboBox.getSelectedIndex() + toAdd;
          // Past either end, the selection wraps only if cycle scrolling is enabled in the UI
          // settings; otherwise it stays put.
          if (newIndex < 0 || newIndex >= modelSize) {
            if (!UISettings.getInstance().getCycleScrolling()) return;
            // Adding modelSize keeps the result non-negative: with 3 items and index 0, Up gives
            // -1, and (-1 + 3) % 3 = 2, the last item.
            newIndex = (newIndex + modelSize) % modelSize;
          }
          extensionComboBox.setSelectedIndex(newIndex);
        }
      }
    };
    return action;
  }

  protected String getDimensionServiceKey() {
    // Key under which the platform remembers this dialog's size and position between openings.
    return "NewPhpFileDialog";
  }

  @Override
  protected ValidationInfo doValidate() {
    // A null result means the path is acceptable; any message is shown against the file name
    // field.
    final String error = PhpNewBaseAction.isValidFilePath(getFilePath(), myDirectory);
    if (error != null) {
      return new ValidationInfo(error, myFileNameField);
    }
    return null;
  }

  @Override
  protected void doOKAction() {
    // Saved only on OK, so cancelling leaves the extension the constructor will preselect next
    // time unchanged.
    PhpTemplatesSettings.getInstance(myProject).NEW_PHP_FILE_LAST_EXTENSION = getExtension();
    super.doOKAction();
  }

  protected boolean postponeValidation() {
    return true;
  }

  @Override
  protected JComponent createCenterPanel() {

    final Font font = myFileNameField.getFont();
    if (font != null) {
      final FontMetrics metrics = myFileNameField.getFontMetrics(font);
      // Sizes the field to about 30 characters, taking the width of 'a' as the typical character;
      // with no font the default width stays.
      final int width = metrics.charWidth('a') * INIT_FILE_NAME_LENGTH;
      myFileNameField.setPreferredWidth(width);
    }
    return myMainPanel;
  }

  public JComponent getPreferredFocusedComponent() {
    return myFileNameField;
  }

  @Override
  @NotNull
  public String getFilePath() {
    final String extension = getExtension();
    final String fileName = getFileName();
    // If the typed name already ends in the chosen extension, such as "index.php" with "php", it
    // is used unchanged so the extension is not doubled; otherwise name and extension are combined
    // by getFullFileName.
    final String fileExtension = PhpNameUtil.getExtension(fileName);
    if (extension.equals(fileExtension))
      return fileName;

    return PhpNameUtil.getFullFileName(fileName, extension);
  }

  @NotNull
  @Override
  public PsiDirectory getBaseDirectory() {
    return myDirectory;
  }

  @NotNull
  @Override
  public String getTemplateName() {
    // The template is the same whichever extension is chosen.
    return "PHP File";
  }

  @NotNull
  @Override
  public Properties getProperties(@NotNull PsiDirectory directory) {
    // This dialog supplies no extra template properties.
    return new Properties();
  }

  @NotNull
  private String getFileName() {
    return myFileNameField.getText().trim();
  }

  @NotNull
  private String getExtension() {
    // The cast holds because the model was built from the string array of extensions.
    return (String)myExtensionComboBox.getSelectedItem();
  }

  // Builds the dialog layout: file name field, extension combo box and the up/down hint label.
  private void setupUI() {
    final JPanel panel = new JPanel();
    myMainPanel = panel;
    // Three rows by three columns: row 0 holds the name label, name field and arrow hint; row 1
    // holds the extension label and the combo box spanning columns 1 and 2; row 2 holds a spacer.
    panel.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));

    final JLabel fileNameLabel = new JLabel();
    setLabelTextWithMnemonic(fileNameLabel,
                             ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.php.base.dialog.label.file.name"));
    panel.add(fileNameLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));

    final JComboBox extensionComboBox = new JComboBox<>();
    myExtensionComboBox = extensionComboBox;
    panel.add(extensionComboBox, new GridConstraints(1, 1, 1, 2, 8, 1, 2, 0, null, null, null));

    final JLabel extensionLabel = new JLabel();
    setLabelTextWithMnemonic(extensionLabel,
                             ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.php.base.dialog.label.extension"));
    panel.add(extensionLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));

    final JLabel upDownHint = new JLabel();
    myExtensionUpDownHint = upDownHint;
    upDownHint.setText("");
    panel.add(upDownHint, new GridConstraints(0, 2, 1, 1, 8, 0, 0, 0, null, null, null));

    final EditorTextField fileNameField = new EditorTextField();
    myFileNameField = fileNameField;
    panel.add(fileNameField, new GridConstraints(0, 1, 1, 1, 0, 1, 7, 0, null, null, null));

    panel.add(new Spacer(), new GridConstraints(2, 1, 1, 1, 0, 2, 1, 6, null, null, null));
    // Lets the label's mnemonic move focus to the combo box.
    extensionLabel.setLabelFor(extensionComboBox);
  }

  // The first single '&' marks the mnemonic character; "&&" stands for a literal '&'.
  private static void setLabelTextWithMnemonic(JLabel label, String text) {
    final StringBuilder result = new StringBuilder();
    boolean hasMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        // Skips the '&' to look at the character it marks.
        i++;
        // A trailing '&' with nothing after it is dropped.
        if (i == text.length()) break;
        // Only the first single '&' sets the mnemonic; "&&" falls through and appends one literal
        // '&', and later single ones only vanish from the text.
        if (!hasMnemonic && text.charAt(i) != '&') {
          hasMnemonic = true;
          mnemonic = text.charAt(i);
          // Recorded as a position in the output, because removed ampersands shift characters:
          // "Save && E&xit" becomes "Save & Exit" with 'x' at index 8.
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    label.setText(result.toString());
    if (hasMnemonic) {
      label.setDisplayedMnemonic(mnemonic);
      label.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

}
