/*
 * Builds and runs the dialog for creating a new PHP class, interface or trait. The constructor
 * lays out the form, hands the shared fields to the base class, then runs init(), which fills the
 * kind and extension combos and ends with the base initialisation. While the class-name field has
 * focus, the up and down arrows step through the kinds. While the file-name field has focus, they
 * step through the extensions, wrapping only when cyclic scrolling is on in UI settings. The
 * chosen kind supplies the template name, and the chosen extension is saved in project template
 * settings on OK so the next dialog preselects it.
 */
package com.jetbrains.php.actions;

import com.intellij.ide.ui.UISettings;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.actionSystem.Shortcut;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Trinity;
import com.intellij.psi.PsiDirectory;
import com.intellij.ui.ComboboxSpeedSearch;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.ListCellRendererWrapper;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ArrayUtil;
import com.intellij.util.PlatformIcons;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.roots.ui.PhpNamespaceComboBox;
import com.jetbrains.php.templates.PhpFileTemplateUtil;
import com.jetbrains.php.templates.PhpTemplatesSettings;

import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNewClassDialog extends PhpBaseNewClassDialog {
  private JPanel myMainPanel;
  public EditorTextField myNameTextField;
  public PhpNamespaceComboBox myNamespaceTextField;
  public EditorTextField myFileNameTextField;
  /**
   * Each item is a Trinity of display text, icon and template name; getTemplateName reads the
   * third element.
   */
  public JComboBox myKindComboBox;
  /**
   * Holds plain extension strings taken from the registered PHP file extensions.
   */
  protected JComboBox myExtensionComboBox;
  private JLabel myKindUpDownHint;
  private JLabel myExtensionUpDownHint;
  private JBLabel myNamespaceCompletionHintLabel;
  private TextFieldWithBrowseButton myDirectoryTextField;
  private JBLabel myDirectoryCompletionHintLabel;

  public PhpNewClassDialog(@NotNull final Project project, @Nullable final PsiDirectory directory) {
    super(project, directory);

    // Must run before the base init call below, because it creates every field passed there, and
    // those fields are null until then.
    $$$setupUI$$$();

    init(myMainPanel, myNameTextField, myNamespaceTextField, myNamespaceCompletionHintLabel, myFileNameTextField, myDirectoryTextField,
         myDirectoryCompletionHintLabel);

    init();
  }

  @Override
  protected void init() {
    setTitle(PhpBundle.message("actions.new.php.class.dialog.title"));

    final String[] registeredExtensions = PhpFileTemplateUtil.getRegisteredPhpFileExtensions();
    myExtensionComboBox.setModel(new DefaultComboBoxModel<String>(registeredExtensions));
    // Looks up the extension stored by doOKAction; indexOf gives -1 when it is unset or no longer
    // registered, and the first extension is selected instead.
    final int indexOfLast = ArrayUtil.indexOf(registeredExtensions, PhpTemplatesSettings.getInstance(getProject()).NEW_PHP_CLASS_LAST_EXTENSION);
    if(indexOfLast > -1) {
      myExtensionComboBox.setSelectedIndex(indexOfLast);
    } else {
      myExtensionComboBox.setSelectedIndex(0);
    }
    myKindUpDownHint.setIcon(PlatformIcons.UP_DOWN_ARROWS);
    myKindUpDownHint.setToolTipText(PhpBundle.message("actions.new.php.base.arrows.kind.tooltip"));
    myExtensionUpDownHint.setIcon(PlatformIcons.UP_DOWN_ARROWS);
    myExtensionUpDownHint.setToolTipText(PhpBundle.message("actions.new.php.base.arrows.extension.tooltip"));

    // Only the first element (text) and the second (icon) are shown; the third, the template name,
    // stays hidden.
    myKindComboBox.setRenderer(new ListCellRendererWrapper<Trinity<String, Icon, String>>() {
      @Override
      public void customize(JList jlist, Trinity<String, Icon, String> value, int i, boolean b, boolean b1) {
        setText(value.first);
        setIcon(value.second);
      }
    });

    //soft speed search
    new ComboboxSpeedSearch(myKindComboBox) {
      @Override
      protected String getElementText(Object o) {
        // Speed search matches on the same text the renderer shows, so typing "In" matches
        // Interface.
        return ((Trinity<String, Icon, String>) o).first;
      }
    };

    // Both shortcuts are shared by the two arrow actions; each action is bound to a different text
    // field, so the same keys steer a different combo depending on which field has focus.
    KeyboardShortcut up = new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), null);
    KeyboardShortcut down = new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), null);
    AnAction kindArrow = new AnAction() {
      @Override
      public void actionPerformed(AnActionEvent e) {
        if(e.getInputEvent() instanceof KeyEvent) {
          int key = ((KeyEvent) e.getInputEvent()).getKeyCode();
          // Only up and down are registered, so a delta of 0 would just reselect the current item.
          int delta = key == KeyEvent.VK_DOWN ? 1 : (key == KeyEvent.VK_UP ? -1 : 0);
          int size = myKindComboBox.getModel().getSize();
          int newIdx = myKindComboBox.getSelectedIndex() + delta;
          // Stepping past either end is ignored unless cyclic scrolling is enabled, and then the
          // index wraps: with three kinds, up from index 0 gives (-1 + 3) % 3 = 2, and down from 2
          // gives (3 + 3) % 3 = 0.
          if(newIdx < 0 || newIdx >= size) {
            if(!UISettings.getInstance().CYCLE_SCROLLING) {
              return;
            }
            newIdx = (newIdx + size) % size;
          }
          myKindComboBox.setSelectedIndex(newIdx);
        }
      }
    };
    // Bound to the class-name field, so the user can switch the kind without leaving the name.
    kindArrow.registerCustomShortcutSet(new CustomShortcutSet(new Shortcut[]{up, down}), myNameTextField);

    myKindComboBox.addItem(new Trinity<String, Icon, String>("Class", PhpIcons.CLASS, "PHP Class"));
    myKindComboBox.addItem(new Trinity<String, Icon, String>("Interface", PhpIcons.INTERFACE, "PHP Interface"));
    // Trait is offered only when the project's configured language level supports traits, so the
    // list holds two or three kinds.
    if(PhpProjectConfigurationFacade.getInstance(myProject).getLanguageLevel().hasFeature(PhpLanguageFeature.TRAITS)) {
      myKindComboBox.addItem(new Trinity<String, Icon, String>("Trait", PhpIcons.TRAIT, "PHP Trait"));
    }

    AnAction extensionArrow = new AnAction() {
      @Override
      public void actionPerformed(AnActionEvent e) {
        if(e.getInputEvent() instanceof KeyEvent) {
          int key = ((KeyEvent) e.getInputEvent()).getKeyCode();
          int delta = key == KeyEvent.VK_DOWN ? 1 : (key == KeyEvent.VK_UP ? -1 : 0);
          int size = myExtensionComboBox.getModel().getSize();
          int newIdx = myExtensionComboBox.getSelectedIndex() + delta;
          if(newIdx < 0 || newIdx >= size) {
            if(!UISettings.getInstance().CYCLE_SCROLLING) {
              return;
            }
            // Same wrap rule as for kinds, applied to the extension list.
            newIdx = (newIdx + size) % size;
          }
          myExtensionComboBox.setSelectedIndex(newIdx);
        }
      }
    };
    // Bound to the file-name field, whose row also carries the extension arrow hint.
    extensionArrow.registerCustomShortcutSet(new CustomShortcutSet(new Shortcut[]{up, down}), myFileNameTextField);

    // Runs only after both combos are filled and the arrow actions are bound.
    super.init();
  }

  @Override
  protected String getDimensionServiceKey() {
    // Key under which the dialog's size and position are remembered between openings.
    return "NewPhpClassDialog";
  }

  @Override
  protected void doOKAction() {
    // Stored before closing so that init() can preselect this extension next time.
    PhpTemplatesSettings.getInstance(myProject).NEW_PHP_CLASS_LAST_EXTENSION = getExtension();
    super.doOKAction();
  }

  @NotNull
  @Override
  public String getTemplateName() {
    // The third element of the selected kind is the template name, for example "PHP Interface" for
    // Interface.
    final String third = (String) ((Trinity<String, Icon, String>) myKindComboBox.getSelectedItem()).getThird();
    return third;
  }

  @NotNull
  @Override
  protected String getExtension() {
    final String selectedItem = (String) myExtensionComboBox.getSelectedItem();
    return selectedItem;
  }

  private void createUIComponents() {
    // Created with an empty initial text and tied to the dialog's disposable, so it exists before
    // the layout code adds it to the class panel.
    myNamespaceTextField = new PhpNamespaceComboBox(getProject(), "", getDisposable());
  }

  private void $$$setupUI$$$() {
    // Must come first, because the namespace combo is built here and only added further down.
    createUIComponents();
    final JPanel mainPanel = new JPanel();
    myMainPanel = mainPanel;
    mainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JPanel classPanel = new JPanel();
    // Rows of the class panel from top: name, namespace, namespace hint, file name, directory,
    // directory hint, kind, extension; the third column carries the two arrow hints.
    classPanel.setLayout(new GridLayoutManager(8, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    classPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    mainPanel.add(classPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    classPanel.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null,
        ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.php.class.dialog.border.title.class"), 0, 0, null, null));
    final JComboBox kindComboBox = new JComboBox<>();
    myKindComboBox = kindComboBox;
    classPanel.add(kindComboBox, new GridConstraints(6, 1, 1, 2, 8, 1, 2, 0, null, null, null));
    final JComboBox extensionComboBox = new JComboBox<>();
    myExtensionComboBox = extensionComboBox;
    classPanel.add(extensionComboBox, new GridConstraints(7, 1, 1, 2, 8, 1, 2, 0, null, null, null));
    final JLabel classNameLabel = new JLabel();
    $$$loadLabelText$$$(classNameLabel,
        ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.php.class.dialog.label.class.name"));
    classPanel.add(classNameLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final JLabel fileNameLabel = new JLabel();
    $$$loadLabelText$$$(fileNameLabel,
        ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.php.base.dialog.label.file.name"));
    classPanel.add(fileNameLabel, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final JLabel kindLabel = new JLabel();
    $$$loadLabelText$$$(kindLabel,
        ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.php.class.dialog.label.kind"));
    classPanel.add(kindLabel, new GridConstraints(6, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final JLabel extensionLabel = new JLabel();
    $$$loadLabelText$$$(extensionLabel,
        ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.php.base.dialog.label.extension"));
    classPanel.add(extensionLabel, new GridConstraints(7, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final JLabel kindUpDownHint = new JLabel();
    myKindUpDownHint = kindUpDownHint;
    kindUpDownHint.setText("");
    // Sits beside the class-name field, because the kind arrows act while that field has focus.
    classPanel.add(kindUpDownHint, new GridConstraints(0, 2, 1, 1, 8, 0, 0, 0, null, null, null));
    final JLabel extensionUpDownHint = new JLabel();
    myExtensionUpDownHint = extensionUpDownHint;
    extensionUpDownHint.setText("");
    // Sits beside the file-name field, where the extension arrows act.
    classPanel.add(extensionUpDownHint, new GridConstraints(3, 2, 1, 1, 8, 0, 0, 0, null, null, null));
    final EditorTextField nameTextField = new EditorTextField();
    myNameTextField = nameTextField;
    classPanel.add(nameTextField, new GridConstraints(0, 1, 1, 1, 0, 1, 6, 0, null, null, null));
    final JBLabel namespaceLabel = new JBLabel();
    $$$loadLabelText$$$(namespaceLabel,
        ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.php.class.dialog.label.namespace"));
    classPanel.add(namespaceLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    classPanel.add(myNamespaceTextField, new GridConstraints(1, 1, 1, 2, 0, 1, 6, 0, null, null, null));
    final EditorTextField fileNameTextField = new EditorTextField();
    myFileNameTextField = fileNameTextField;
    classPanel.add(fileNameTextField, new GridConstraints(3, 1, 1, 1, 0, 1, 6, 0, null, null, null));
    final JBLabel namespaceCompletionHintLabel = new JBLabel();
    myNamespaceCompletionHintLabel = namespaceCompletionHintLabel;
    namespaceCompletionHintLabel.setComponentStyle(UIUtil.ComponentStyle.MINI);
    classPanel.add(namespaceCompletionHintLabel, new GridConstraints(2, 1, 1, 1, 8, 0, 0, 0, null, null, null));
    final JBLabel directoryLabel = new JBLabel();
    $$$loadLabelText$$$(directoryLabel,
        ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.php.class.dialog.label.directory"));
    classPanel.add(directoryLabel, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final TextFieldWithBrowseButton directoryTextField = new TextFieldWithBrowseButton();
    myDirectoryTextField = directoryTextField;
    classPanel.add(directoryTextField, new GridConstraints(4, 1, 1, 2, 0, 1, 6, 0, null, null, null));
    final JBLabel directoryCompletionHintLabel = new JBLabel();
    myDirectoryCompletionHintLabel = directoryCompletionHintLabel;
    directoryCompletionHintLabel.setComponentStyle(UIUtil.ComponentStyle.MINI);
    classPanel.add(directoryCompletionHintLabel, new GridConstraints(5, 1, 1, 1, 8, 0, 0, 0, null, null, null));
    // Fills the second row of the main panel, below the class panel.
    mainPanel.add(new Spacer(), new GridConstraints(1, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    // Links each label to its combo so the label's mnemonic moves focus to that combo.
    kindLabel.setLabelFor(kindComboBox);
    extensionLabel.setLabelFor(extensionComboBox);
  }

  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }

  // the first single '&' marks the mnemonic character, "&&" stands for a literal '&'
  private void $$$loadLabelText$$$(JLabel label, String text) {
    // For example, "Save && &Close" gives the text "Save & Close" with mnemonic 'C' at index 7.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        // A lone '&' at the very end is dropped.
        if (i == text.length()) {
          break;
        }
        // Only the first single '&' sets the mnemonic; a later one is removed from the text, and
        // the character after it is kept as plain text.
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          // This is an index into the stripped text, not the raw string, since '&' signs are not
          // copied.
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
