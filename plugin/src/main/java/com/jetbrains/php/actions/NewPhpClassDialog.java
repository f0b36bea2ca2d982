/*
 * Shows a dialog for creating a PHP class, interface or trait, collecting a class name, a file
 * name, a kind and a file extension. It hands these to the creating action through the
 * CreateFromTemplateDataProvider methods getTemplateName, getFilePath and getProperties. A
 * document listener on the class name field keeps the file name field in step as the user types,
 * and Up/Down keys in the two text fields step through the kind and extension combo boxes. The
 * constructor builds the layout, fills the extensions and creates the listener before calling
 * init, which registers the listener, the kind items and the key bindings. Validation checks the
 * class name and then the resulting file path with NewPhpBaseAction.isValidFilePath, and pressing
 * OK stores the chosen extension in the project template settings for the next dialog.
 */
package com.jetbrains.php.actions;

import com.intellij.ide.ui.UISettings;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.actionSystem.Shortcut;
import com.intellij.openapi.editor.event.DocumentAdapter;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Trinity;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.ui.ComboboxSpeedSearch;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.ListCellRendererWrapper;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ArrayUtil;
import com.intellij.util.PlatformIcons;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.templates.CreateFromTemplateDataProvider;
import com.jetbrains.php.templates.PhpFileTemplateUtil;
import com.jetbrains.php.templates.PhpTemplatesSettings;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;

public class NewPhpClassDialog extends DialogWrapper implements CreateFromTemplateDataProvider {
  private JPanel myMainPanel;
  /**
   * Items are Trinity values of display text, icon and template name; the renderer and speed
   * search show the first element, getTemplateName returns the third.
   */
  protected JComboBox myKindComboBox;
  protected JComboBox myExtensionComboBox;
  private JLabel myKindUpDownHint;
  private JLabel myExtensionUpDownHint;
  private EditorTextField myClassNameField;
  protected JTextField myFileNameField;

  /**
   * Created in the constructor, added to the class name document in init and removed again in
   * dispose.
   */
  protected final DocumentListener myNameFieldListener;
  private final Project myProject;
  protected final PsiDirectory myDirectory;

  /**
   * Trimmed class name as it was after the previous edit, which the listener looks for inside the
   * file name; empty until the first edit.
   */
  private String prevName;

  public NewPhpClassDialog(@NotNull Project project, @NotNull PsiDirectory directory) {
    super(project);

    myProject = project;
    myDirectory = directory;

    // Must run first, since it creates every component the following lines use.
    setupUI();

    // update extensions list
    String[] ext = PhpFileTemplateUtil.getRegisteredPhpFileExtensions();
    myExtensionComboBox.setModel(new DefaultComboBoxModel(ext));
    // Preselects the extension stored by doOKAction last time; if it is not among the registered
    // extensions the first one is chosen.
    int idx = ArrayUtil.indexOf(ext, PhpTemplatesSettings.getInstance(project).NEW_PHP_CLASS_LAST_EXTENSION);
    if (idx > -1) {
      // last used extension
      myExtensionComboBox.setSelectedIndex(idx);
    } else {
      myExtensionComboBox.setSelectedIndex(0);
    }

    prevName = "";
    myNameFieldListener = new DocumentAdapter() {
      @Override
      public void documentChanged(DocumentEvent e) {
        String curFilename = getFileName();
        String curName = getName();

        // While prevName is empty the file name is overwritten with the class name; afterwards
        // every occurrence of the old name in the file name is replaced, so Foo.php becomes
        // Foob.php when Foo is edited to Foob, and a file name not containing the old name is left
        // as is. Clearing the class name resets prevName to empty, so the next edit overwrites the
        // file name again.
        if (prevName.length() == 0) {
          myFileNameField.setText(curName);
        } else {
          myFileNameField.setText(StringUtil.replace(curFilename, prevName, curName));
        }

        prevName = myClassNameField.getText().trim();
      }
    };

    myKindUpDownHint.setIcon(PlatformIcons.UP_DOWN_ARROWS);
    myExtensionUpDownHint.setIcon(PlatformIcons.UP_DOWN_ARROWS);

    // Called last because init registers myNameFieldListener, which must already be assigned.
    init();
  }

  @Override
  protected void init() {
    setTitle(PhpBundle.message("actions.new.php.class.dialog.title"));
    myClassNameField.getDocument().addDocumentListener(myNameFieldListener);

    myKindComboBox.setRenderer(new ListCellRendererWrapper<Trinity<String, Icon, String>>() {
      @Override
      public void customize(JList list, Trinity<String, Icon, String> value, int index, boolean selected, boolean hasFocus) {
        setText(value.first);
        setIcon(value.second);
      }
    });

    // Lets the user type to jump to a kind by its display text.
    new ComboboxSpeedSearch(myKindComboBox) {
      @Override
      protected String getElementText(Object element) {
        return ((Trinity<String, Icon, String>) element).first;
      }
    };

    // Both arrow actions share these shortcuts, each bound to a different text field.
    KeyboardShortcut up = new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), null);
    KeyboardShortcut down = new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), null);

    // Moves the kind selection with Up/Down while focus is in the class name field; any other key
    // gives a delta of zero.
    AnAction kindArrow = new AnAction() {
      public void actionPerformed(AnActionEvent e) {
        if (e.getInputEvent() instanceof KeyEvent) {
          int code = ((KeyEvent) e.getInputEvent()).getKeyCode();
          int delta = code == KeyEvent.VK_DOWN ? 1 : code == KeyEvent.VK_UP ? -1 : 0;
          int size = myKindComboBox.getModel().getSize();
          int next = myKindComboBox.getSelectedIndex() + delta;
          // Past either end the selection stays put unless cyclic scrolling is on; then it wraps,
          // e.g. with 3 items Down from index 2 gives (3+3)%3 = 0 and Up from 0 gives (-1+3)%3 =
          // 2.
          if (next < 0 || next >= size) {
            if (!UISettings.getInstance().CYCLE_SCROLLING) {
              return;
            }
            else {
              next = (next + size) % size;
            }
          }
          myKindComboBox.setSelectedIndex(next);
        }
      }
    };
    kindArrow.registerCustomShortcutSet(new CustomShortcutSet(new Shortcut[]{up, down}), myClassNameField);

    // Class and Interface are always offered, Trait only when the project's PHP language level has
    // the traits feature; the third value is the template name passed to the action.
    myKindComboBox.addItem(new Trinity("Class", PhpIcons.CLASS, "PHP Class"));
    myKindComboBox.addItem(new Trinity("Interface", PhpIcons.INTERFACE, "PHP Interface"));
    if (PhpProjectConfigurationFacade.getInstance(myProject).getLanguageLevel().hasFeature(PhpLanguageFeature.TRAITS)) {
      myKindComboBox.addItem(new Trinity("Trait", PhpIcons.TRAIT, "PHP Trait"));
    }

    // Same stepping and wrapping as kindArrow, applied to the extension combo box while focus is
    // in the file name field.
    AnAction extensionArrow = new AnAction() {
      public void actionPerformed(AnActionEvent e) {
        if (e.getInputEvent() instanceof KeyEvent) {
          int code = ((KeyEvent) e.getInputEvent()).getKeyCode();
          int delta = code == KeyEvent.VK_DOWN ? 1 : code == KeyEvent.VK_UP ? -1 : 0;
          int size = myExtensionComboBox.getModel().getSize();
          int next = myExtensionComboBox.getSelectedIndex() + delta;
          if (next < 0 || next >= size) {
            if (!UISettings.getInstance().CYCLE_SCROLLING) {
              return;
            }
            else {
              next = (next + size) % size;
            }
          }
          myExtensionComboBox.setSelectedIndex(next);
        }
      }
    };
    extensionArrow.registerCustomShortcutSet(new CustomShortcutSet(new Shortcut[]{up, down}), myFileNameField);

    // The base init runs last, after the listener, items and shortcuts above are in place.
    super.init();
  }

  @Override
  protected void dispose() {
    // Unregisters the listener added in init before the base class disposes the dialog.
    myClassNameField.getDocument().removeDocumentListener(myNameFieldListener);
    super.dispose();
  }

  @Override
  protected String getDimensionServiceKey() {
    // DialogWrapper stores the dialog's size and position under this key.
    return NewPhpClassDialog.class.getSimpleName();
  }

  @Override
  protected ValidationInfo doValidate() {
    // The class name is checked before the file path, so only the first error is shown, attached
    // to the field it concerns.
    String name = getName();
    if (!PhpNameUtil.isValidClassName(name)) {
      return new ValidationInfo(PhpBundle.message("validation.class.not.valid.name", name), this.myClassNameField);
    }

    // getFilePath is relative to myDirectory, so nested paths and existing files are checked
    // against the directory the dialog was opened for.
    final String errorMessage = NewPhpBaseAction.isValidFilePath(getFilePath(), myDirectory);
    if (errorMessage != null) {
      return new ValidationInfo(errorMessage, this.myFileNameField);
    }

    return null;
  }

  @Override
  protected void doOKAction() {
    // Remembered only on OK, so cancelling does not change the extension preselected next time.
    PhpTemplatesSettings.getInstance(myProject).NEW_PHP_CLASS_LAST_EXTENSION = getExtension();
    super.doOKAction();
  }

  protected boolean postponeValidation() {
    return true;
  }

  @Override
  protected JComponent createCenterPanel() {
    return myMainPanel;
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    return myClassNameField;
  }

  @NotNull
  public String getFilePath() {
    String chosenExtension = getExtension();
    String filename = getFileName();
    String extension = PhpNameUtil.getExtension(filename);

    // If the typed name already has the chosen extension it is used unchanged; otherwise
    // PhpNameUtil.getFullFileName combines the name with the chosen extension. A null from that
    // call ends in IllegalStateException.
    if (chosenExtension.equals(extension)) {
      // exact file name
      if (filename != null) {
        return filename;
      }
    } else {
      // add extension
      final String fullFileName = PhpNameUtil.getFullFileName(filename, chosenExtension);
      if (fullFileName != null) {
        return fullFileName;
      }
    }

    throw new IllegalStateException();
  }

  @NotNull
  public Properties getProperties(PsiDirectory directory) {
    Properties props = new Properties();
    // Only NAME is supplied here, and the directory argument is not used; the calling action adds
    // FILE_NAME itself.
    props.setProperty("NAME", getName());
    return props;
  }

  @NotNull
  public String getTemplateName() {
    // Expects a kind to be selected; the template name is the third element of the selected
    // Trinity.
    final String value = ((Trinity<String, Icon, String>) myKindComboBox.getSelectedItem()).getThird();
    if (value != null) {
      return value;
    }

    throw new IllegalStateException();
  }

  @NotNull
  private String getFileName() {
    // Both text getters trim, so surrounding spaces never reach validation, the template or the
    // file name.
    final String value = myFileNameField.getText().trim();
    if (value != null) {
      return value;
    }

    throw new IllegalStateException();
  }

  @NotNull
  private String getName() {
    final String value = myClassNameField.getText().trim();
    if (value != null) {
      return value;
    }

    throw new IllegalStateException();
  }

  @NotNull
  private String getExtension() {
    // Items are the extension strings given to the model in the constructor.
    final String value = (String) myExtensionComboBox.getSelectedItem();
    if (value != null) {
      return value;
    }

    throw new IllegalStateException();
  }

  /**
   * Builds the dialog layout.
   *
   * @noinspection ALL
   */
  private void setupUI() {
    myMainPanel = new JPanel();
    // Five rows by three columns: class name, file name, kind and extension in rows 0 to 3 with
    // their labels in column 0, and a vertical spacer in row 4 that takes any extra height.
    myMainPanel.setLayout(new GridLayoutManager(5, 3, new Insets(0, 0, 0, 0), -1, -1));
    myKindComboBox = new JComboBox();
    myMainPanel.add(myKindComboBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    myMainPanel.add(spacer1, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    myExtensionComboBox = new JComboBox();
    myMainPanel.add(myExtensionComboBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label1 = new JLabel();
    loadLabelText(label1, ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.php.class.dialog.label.class.name"));
    myMainPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label2 = new JLabel();
    loadLabelText(label2, ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.php.base.dialog.label.file.name"));
    myMainPanel.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label3 = new JLabel();
    loadLabelText(label3, ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.php.class.dialog.label.kind"));
    myMainPanel.add(label3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label4 = new JLabel();
    loadLabelText(label4, ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.php.base.dialog.label.extension"));
    myMainPanel.add(label4, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    // The up/down hint icons sit in column 2 of rows 0 and 1, beside the two text fields that
    // carry the arrow-key bindings rather than beside the combo boxes those keys change.
    myKindUpDownHint = new JLabel();
    myKindUpDownHint.setText("");
    myMainPanel.add(myKindUpDownHint, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myExtensionUpDownHint = new JLabel();
    myExtensionUpDownHint.setText("");
    myMainPanel.add(myExtensionUpDownHint, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myClassNameField = new EditorTextField();
    myMainPanel.add(myClassNameField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myFileNameField = new JTextField();
    // The Dimension is the preferred size: 150 pixels wide, with -1 leaving the height to the
    // component.
    myMainPanel.add(myFileNameField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    // Only the kind and extension labels are linked to components, so their mnemonics move focus
    // to the combo boxes.
    label3.setLabelFor(myKindComboBox);
    label4.setLabelFor(myExtensionComboBox);
  }

  /**
   * @noinspection ALL
   */
  public JComponent getRootComponent() {
    return myMainPanel;
  }

  /**
   * Sets the label text, turning the first single '&' into a mnemonic marker.
   *
   * @noinspection ALL
   */
  private void loadLabelText(JLabel label, String text) {
    // A single '&' marks the next character as the mnemonic and is dropped, '&&' yields a literal
    // '&', and a trailing '&' is dropped. For example '&Kind:' gives the text Kind: with mnemonic
    // K at index 0, and 'A&&B' gives A&B with no mnemonic.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) {
          break;
        }
        // Only the first marked character becomes the mnemonic; a later single '&' is still
        // removed but the character after it stays as plain text. mnemonicIndex is taken from the
        // output length, so it points into the text after the '&' characters are removed.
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
