package com.jetbrains.php.actions;

import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.actions.AttributesDefaults;
import com.intellij.ide.fileTemplates.ui.CreateFromTemplateDialog;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.internal.statistic.UsageTrigger;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.ui.ComboboxSpeedSearch;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.ListCellRendererWrapper;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ArrayUtil;
import com.intellij.util.PlatformIcons;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.actions.newClassDataProvider.ClassCreationType;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.roots.PhpDirectoryByPsrProvider;
import com.jetbrains.php.roots.ui.PhpNamespaceComboBox;
import com.jetbrains.php.roots.ui.PhpPsrDirectoryComboBox;
import com.jetbrains.php.templates.PhpFileTemplateUtil;
import com.jetbrains.php.templates.PhpTemplatesSettings;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNewClassDialog extends PhpBaseNewClassDialog implements PhpNewClassDataProvider {
  private static final String STATISTIC_PREFIX = "php.new.class";

  private static final String LAST_SELECTED_CUSTOM_TEMPLATE_NAME_PROPERTY =
    PhpNewClassDialog.class.getName() + ".lastSelectedCustomTemplate";

  private JPanel myMainPanel;
  public EditorTextField myNameTextField;
  public PhpNamespaceComboBox myNamespaceCombobox;
  public EditorTextField myFileNameTextField;
  public JComboBox myTemplateComboBox;
  protected JComboBox myExtensionComboBox;
  private JLabel myTemplateUpDownHint;
  private JLabel myExtensionUpDownHint;
  private JBLabel myNamespaceCompletionHintLabel;
  protected PhpPsrDirectoryComboBox myDirectoryCombobox;
  private JBLabel myEditDirectoryHintLabel;
  private JBCheckBox myUseTemplateNextTimeCheckBox;
  private Properties myCustomProperties;

  public PhpNewClassDialog(@NotNull Project project, @Nullable PsiDirectory baseDirectory) {
    super(project, baseDirectory);
    myCustomProperties = new Properties();
    init(myMainPanel, myNameTextField, myNamespaceCombobox, myNamespaceCompletionHintLabel, myFileNameTextField, myDirectoryCombobox,
         myEditDirectoryHintLabel);

    init();
  }

  @Override
  public String getClassName() {
    return myNameTextField.getText();
  }

  @Override
  public String getNamespaceName() {
    return getNamespace();
  }

  @Override
  protected void init() {
    setTitle(PhpBundle.message("actions.new.php.class.dialog.title"));
    final String[] phpExtensions = PhpFileTemplateUtil.getRegisteredPhpFileExtensions();
    myExtensionComboBox.setModel(new DefaultComboBoxModel<>(phpExtensions));
    int phpExtension = ArrayUtil.indexOf(phpExtensions, PhpTemplatesSettings.getInstance(getProject()).NEW_PHP_CLASS_LAST_EXTENSION);
    if (phpExtension > -1) {
      myExtensionComboBox.setSelectedIndex(phpExtension);
    }
    else {
      myExtensionComboBox.setSelectedIndex(0); // the last used extension is not registered; pick up the first extension instead
    }

    myTemplateUpDownHint.setIcon(PlatformIcons.UP_DOWN_ARROWS);
    myTemplateUpDownHint.setToolTipText(PhpBundle.message("actions.new.php.base.arrows.template.tooltip"));
    myExtensionUpDownHint.setIcon(PlatformIcons.UP_DOWN_ARROWS);
    myExtensionUpDownHint.setToolTipText(PhpBundle.message("actions.new.php.base.arrows.extension.tooltip"));
    myTemplateComboBox.setRenderer(new ListCellRendererWrapper() {
      @Override
      public void customize(final JList list, final Object value, final int i, final boolean b, final boolean b1) {
        if (value instanceof ClassCreationType) {
          setText(((ClassCreationType)value).getName());
          setIcon(((ClassCreationType)value).getIcon());
        }
        else {
          setSeparator();
        }
      }
    });
    new ComboboxSpeedSearch(myTemplateComboBox) {
      @Override
      protected String getElementText(Object element) {
        return element instanceof ClassCreationType ? ((ClassCreationType)element).getName() : null;
      }
    };

    final KeyboardShortcut sc1 = new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), null);
    final KeyboardShortcut sc2 = new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), null);
    final AnAction hack1 = PhpNewFileDialog.getCbArrowAction(myTemplateComboBox);
    hack1.registerCustomShortcutSet(new CustomShortcutSet(sc1, sc2), myNameTextField);
    for (ClassCreationType creationType : ClassCreationType.BUNDLED) {
      if (!StringUtil.equals(creationType.getTemplateName(), "PHP Trait")) {
        myTemplateComboBox.addItem(creationType);
      }
      else {
        if (PhpProjectConfigurationFacade.getInstance(myProject).getLanguageLevel().hasFeature(PhpLanguageFeature.TRAITS)) {
          myTemplateComboBox.addItem(creationType);
        }
      }
    }
    addCustomPhpTemplatesToCombo();
    final boolean showDefaultCustomTemplate = getDefaultCustomTemplateName() != null;
    myUseTemplateNextTimeCheckBox.setVisible(showDefaultCustomTemplate);
    myUseTemplateNextTimeCheckBox.setSelected(showDefaultCustomTemplate);

    final AnAction hack2 = PhpNewFileDialog.getCbArrowAction(myExtensionComboBox);
    hack2.registerCustomShortcutSet(new CustomShortcutSet(sc1, sc2), myFileNameTextField);

    super.init();
  }

  private void addCustomPhpTemplatesToCombo() {
    final List<FileTemplate> phpTemplates =
      ContainerUtil
        .filter(FileTemplateManager.getInstance(myProject).getAllTemplates(), template -> StringUtil.equals(template.getExtension(), "php"));
    if (phpTemplates.isEmpty()) {
      // No custom PHP templates -> no separator between predefined and custom templates is needed
      return;
    }
    myTemplateComboBox.addItem(new JSeparator(SwingConstants.HORIZONTAL));

    final String defaultCustomTemplateName = getDefaultCustomTemplateName();
    for (FileTemplate template : phpTemplates) {
      final ClassCreationType item = new ClassCreationType(template.getName(), PhpIcons.PHP_FILE, template.getName());
      myTemplateComboBox.addItem(item);
      if (StringUtil.equals(item.getTemplateName(), defaultCustomTemplateName)) {
        myTemplateComboBox.setSelectedItem(item);
      }
    }
    myTemplateComboBox.addActionListener(new ActionListener() {
      private int myLastSelectedIndex = myTemplateComboBox.getSelectedIndex();

      @Override
      public void actionPerformed(ActionEvent e) {
        int selectedIndex = myTemplateComboBox.getSelectedIndex();
        if (myTemplateComboBox.getSelectedItem() instanceof JSeparator) {
          selectedIndex =
            myLastSelectedIndex < selectedIndex
            ? Math.min(selectedIndex + 1, myTemplateComboBox.getItemCount() - 1)
            : Math.max(selectedIndex - 1, 0);
          myTemplateComboBox.setSelectedIndex(selectedIndex);
        }
        myLastSelectedIndex = myTemplateComboBox.getSelectedIndex();
        myUseTemplateNextTimeCheckBox.setVisible(!ClassCreationType.BUNDLED.contains(getSelectedClassCreationType()));
      }
    });
  }

  @Nullable
  private String getDefaultCustomTemplateName() {
    return PropertiesComponent.getInstance(myProject).getValue(LAST_SELECTED_CUSTOM_TEMPLATE_NAME_PROPERTY);
  }

  protected String getDimensionServiceKey() {
    return "NewPhpClassDialog";
  }

  @Override
  protected void doOKAction() {
    final CreateFromTemplateDialog dialog = createFillCustomPropertiesDialog();

    if (UIUtil.findComponentOfType(dialog.getContentPanel(), JTextField.class) != null) {
      // Dialog contains custom properties
      if (!dialog.showAndGet()) {
        return;
      }
      myCustomProperties = dialog.getEnteredProperties();
    }
    else {
      // Skip dialog and proceed
      dialog.close(DialogWrapper.CANCEL_EXIT_CODE);
    }

    PhpTemplatesSettings.getInstance(myProject).NEW_PHP_CLASS_LAST_EXTENSION = getExtension();
    saveDefaultLibraryName();
    super.doOKAction();
    collectStatistics();
  }

  private void saveDefaultLibraryName() {
    final ClassCreationType type = getSelectedClassCreationType();
    final String defaultLibraryName =
      !ClassCreationType.BUNDLED.contains(type) && myUseTemplateNextTimeCheckBox.isSelected() ? type.getTemplateName() : null;
    PropertiesComponent.getInstance(myProject).setValue(LAST_SELECTED_CUSTOM_TEMPLATE_NAME_PROPERTY, defaultLibraryName);
  }

  private void collectStatistics() {
    UsageTrigger.trigger(STATISTIC_PREFIX + " with " + getTypeName() + " type");
    if (!myCustomProperties.isEmpty()) {
      UsageTrigger.trigger(STATISTIC_PREFIX + ".with.custom.variables");
    }
  }

  private String getTypeName() {
    final ClassCreationType type = getSelectedClassCreationType();
    return ClassCreationType.BUNDLED.contains(type) ? type.getTemplateName() : "custom";
  }

  @NotNull
  private CreateFromTemplateDialog createFillCustomPropertiesDialog() {
    final FileTemplate template = FileTemplateManager.getInstance(myProject).getInternalTemplate(getTemplateName());
    final AttributesDefaults defaults = new AttributesDefaults(getClassName()).withFixedName(true);
    return new CreateFromTemplateDialog(myProject, getBaseDirectory(), template, defaults, getIgnoredProperties()) {
      @Override
      protected void doOKAction() {
        close(OK_EXIT_CODE);
      }
    };
  }

  @NotNull
  private Properties getIgnoredProperties() {
    final Properties properties = new Properties();
    // Default values
    properties.setProperty("NAME", getClassName());
    properties.setProperty("NAMESPACE", getNamespaceName());
    properties.setProperty("FILE_NAME", getFileName());
    // CARET gets an empty value so the dialog does not ask for it
    properties.setProperty("CARET", "");
    PhpFileTemplateUtil.fillDefaultProperties(FileTemplateManager.getInstance(myProject), properties, getBaseDirectory());
    return properties;
  }

  @Override
  @NotNull
  public String getTemplateName() {
    return getSelectedClassCreationType().getTemplateName();
  }

  @NotNull
  private ClassCreationType getSelectedClassCreationType() {
    final ClassCreationType selectedItem = (ClassCreationType)myTemplateComboBox.getSelectedItem();
    assert selectedItem != null;
    return selectedItem;
  }

  @Override
  @NotNull
  protected String getExtension() {
    return (String)myExtensionComboBox.getSelectedItem();
  }

  private void createUIComponents() {
    myNamespaceCombobox = new PhpNamespaceComboBox(getProject(), "", getDisposable());
    myDirectoryCombobox = new PhpPsrDirectoryComboBox(getProject(), PhpDirectoryByPsrProvider.getSourceRootProvide());
  }

  /** Whether the new class may be given super classes here; a dialog for a class a reference names says no. */
  public boolean canInheritSuperClasses() {
    return true;
  }

  @Override
  public void setData(String name, ClassCreationType classCreationType, String fileName, String namespaceName) {
    myNameTextField.setText(name);
    myFileNameTextField.setText(fileName);
    myNamespaceCombobox.getEditorTextField().setText(namespaceName);
    myTemplateComboBox.setSelectedItem(classCreationType);
  }

  @NotNull
  @Override
  public Properties getProperties(@NotNull final PsiDirectory directory) {
    final Properties properties = super.getProperties(directory);
    myCustomProperties.stringPropertyNames().forEach(name ->
      properties.setProperty(name, myCustomProperties.getProperty(name))
    );
    return properties;
  }

  {
// GUI initializer generated by IntelliJ IDEA GUI Designer
// >>> IMPORTANT!! <<<
// DO NOT EDIT OR ADD ANY CODE HERE!
    setupUI();
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void setupUI() {
    createUIComponents();
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(9, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    myMainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    panel1.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null, ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.php.class.dialog.border.title.class"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    myTemplateComboBox = new JComboBox();
    panel1.add(myTemplateComboBox, new GridConstraints(6, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myExtensionComboBox = new JComboBox();
    panel1.add(myExtensionComboBox, new GridConstraints(8, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label1 = new JLabel();
    this.loadLabelText(label1, ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.php.class.dialog.label.class.name"));
    panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label2 = new JLabel();
    this.loadLabelText(label2, ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.php.base.dialog.label.file.name"));
    panel1.add(label2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label3 = new JLabel();
    this.loadLabelText(label3, ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.php.class.dialog.label.template"));
    panel1.add(label3, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label4 = new JLabel();
    this.loadLabelText(label4, ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.php.base.dialog.label.extension"));
    panel1.add(label4, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myTemplateUpDownHint = new JLabel();
    myTemplateUpDownHint.setText("");
    panel1.add(myTemplateUpDownHint, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myExtensionUpDownHint = new JLabel();
    myExtensionUpDownHint.setText("");
    panel1.add(myExtensionUpDownHint, new GridConstraints(3, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myNameTextField = new EditorTextField();
    panel1.add(myNameTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JBLabel jBLabel1 = new JBLabel();
    this.loadLabelText(jBLabel1, ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.php.class.dialog.label.namespace"));
    panel1.add(jBLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    panel1.add(myNamespaceCombobox, new GridConstraints(1, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myFileNameTextField = new EditorTextField();
    panel1.add(myFileNameTextField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myNamespaceCompletionHintLabel = new JBLabel();
    myNamespaceCompletionHintLabel.setComponentStyle(UIUtil.ComponentStyle.MINI);
    panel1.add(myNamespaceCompletionHintLabel, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JBLabel jBLabel2 = new JBLabel();
    this.loadLabelText(jBLabel2, ResourceBundle.getBundle("messages/PhpBundle").getString("actions.new.php.class.dialog.label.directory"));
    panel1.add(jBLabel2, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    panel1.add(myDirectoryCombobox, new GridConstraints(4, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myEditDirectoryHintLabel = new JBLabel();
    myEditDirectoryHintLabel.setComponentStyle(UIUtil.ComponentStyle.MINI);
    panel1.add(myEditDirectoryHintLabel, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myUseTemplateNextTimeCheckBox = new JBCheckBox();
    myUseTemplateNextTimeCheckBox.setText("Use as a default template");
    panel1.add(myUseTemplateNextTimeCheckBox, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    myMainPanel.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    label3.setLabelFor(myTemplateComboBox);
    label4.setLabelFor(myExtensionComboBox);
  }

  /**
   * @noinspection ALL
   */
  public JComponent getRootComponent() {
    return myMainPanel;
  }

  /**
   * @noinspection ALL
   */
  private void loadLabelText(JLabel component, String text) {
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
