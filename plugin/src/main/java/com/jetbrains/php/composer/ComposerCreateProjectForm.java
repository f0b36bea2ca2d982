package com.jetbrains.php.composer;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.platform.WebProjectGenerator;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.HideableTitledPanel;
import com.intellij.ui.IdeBorderFactory.PlainSmallWithIndent;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.containers.ContainerUtilRt;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.addDependency.AddDependencyForm;
import com.jetbrains.php.composer.addDependency.AddDependencySettingsPanel;
import com.jetbrains.php.composer.addDependency.ComposerPackage;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerCreateProjectForm {
  /** The versions Packagist lists for the package; none when it can't be read. */
  public static @NotNull java.util.List<String> getPackageVersions(@NotNull String packageName) {
    try {
      return com.jetbrains.php.composer.addDependency.ComposerPackagesUtil.getPackagistPackage(packageName).getVersions();
    }
    catch (java.io.IOException e) {
      return java.util.List.of();
    }
  }

  /** Completion of package names as Packagist lists them (the list is fetched once and cached), by prefix. */
  public static @NotNull com.intellij.util.textCompletion.TextCompletionProvider createPackageCompletionProvider() {
    return text -> {
      try {
        return com.intellij.util.containers.ContainerUtil.filter(com.jetbrains.php.composer.json.cache.ComposerPackagesCache.fetchOrCachePackagistList(),
                                                                 name -> name.startsWith(text));
      }
      catch (java.io.IOException e) {
        return java.util.List.of();
      }
    };
  }

  private JPanel myMainPanel;
  private AddDependencyForm myAddDependencyForm;
  private JRadioButton myChosenComposerPathRadioButton;
  private JRadioButton myDownloadRadioButton;
  private TextFieldWithBrowseButton myComposerPathTextField;
  private AddDependencySettingsPanel myAddDependencySettingsPanel;
  private HideableTitledPanel mySettingsPanel;

  private final List<WebProjectGenerator.SettingsStateListener> myStateListeners;

  public ComposerCreateProjectForm() {
    myStateListeners = ContainerUtilRt.newArrayList();

    fireStateChanged();

    myComposerPathTextField.setEnabled(false);
    myComposerPathTextField.getTextField().getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(DocumentEvent e) {
        fireStateChanged();
      }
    });
    ActionListener listener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        myComposerPathTextField.setEnabled(myChosenComposerPathRadioButton.isSelected());
        fireStateChanged();
      }
    };
    myDownloadRadioButton.addActionListener(listener);
    myChosenComposerPathRadioButton.addActionListener(listener);

    myComposerPathTextField.addBrowseFolderListener(null, ComposerUtils.createPharBrowserListener(myComposerPathTextField, myMainPanel));

    Project defaultProject = ProjectManager.getInstance().getDefaultProject();
    myAddDependencySettingsPanel.reset(defaultProject);
    ComposerDataService service = ComposerDataService.getInstance(defaultProject);

    String path = StringUtil.nullize(service.getPath(), true);
    myComposerPathTextField.setText(path);
    if (path != null) {
      myChosenComposerPathRadioButton.setSelected(true);
      myComposerPathTextField.setEnabled(true);
    }
  }

  private void createUIComponents() {
    final Runnable consumer = new Runnable() {
      @Override
      public void run() {
        fireStateChanged();
      }
    };
    myAddDependencyForm = new AddDependencyForm(true, true, consumer);

    myAddDependencySettingsPanel = new AddDependencySettingsPanel(consumer);
    mySettingsPanel = new HideableTitledPanel(PhpBundle.message("framework.composer.add.dependency.settings.title"),
                                              myAddDependencySettingsPanel.getMainPanel(), true);
  }

  public JComponent getContentPane() {
    return myMainPanel;
  }

  @Nullable
  public ValidationInfo validate() {
    if (myChosenComposerPathRadioButton.isSelected()) {
      ValidationInfo info = ComposerPathForm.validateComposerPharPath(myComposerPathTextField);
      if (info != null) {
        return info;
      }
    }

    ValidationInfo info = myAddDependencyForm.validate();
    if (info != null) {
      return info;
    }

    return myAddDependencySettingsPanel.validate(ProjectManager.getInstance().getDefaultProject());
  }

  public void addSettingsStateListener(WebProjectGenerator.SettingsStateListener l) {
    myStateListeners.add(l);
  }

  private void fireStateChanged() {
    final boolean isValid = validate() == null;

    for (WebProjectGenerator.SettingsStateListener listener : myStateListeners) {
      listener.stateChanged(isValid);
    }
  }

  @NotNull
  public ComposerProjectSettings getSettings() {
    final String pharPath = myComposerPathTextField.getText();
    final ComposerPackage pack = myAddDependencyForm.getSelectedPackage();
    assert pack != null;
    final String version = myAddDependencyForm.getVersion();
    final String commandLineParameters = myAddDependencySettingsPanel.getCommandLineParameters();
    final String phpPath = myAddDependencySettingsPanel.getPhpPath();
    return new ComposerProjectSettings(myDownloadRadioButton.isSelected(), pharPath, pack, version, commandLineParameters, phpPath);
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
   */
  private void setupUI() {
    createUIComponents();
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(2, 2, new Insets(5, 0, 5, 0), -1, -1, false, false));
    panel1.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    myMainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                null, null, null));
    panel1.setBorder(PlainSmallWithIndent.createTitledBorder(null, "composer.phar", TitledBorder.DEFAULT_JUSTIFICATION,
                                                             TitledBorder.DEFAULT_POSITION, null, null));
    myChosenComposerPathRadioButton = new JRadioButton();
    myChosenComposerPathRadioButton.setText("Use existing composer.phar");
    myChosenComposerPathRadioButton.setMnemonic('U');
    myChosenComposerPathRadioButton.setDisplayedMnemonicIndex(0);
    panel1.add(myChosenComposerPathRadioButton,
               new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                   GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myDownloadRadioButton = new JRadioButton();
    myDownloadRadioButton.setSelected(true);
    myDownloadRadioButton.setText("Download composer.phar from getcomposer.org");
    myDownloadRadioButton.setMnemonic('D');
    myDownloadRadioButton.setDisplayedMnemonicIndex(0);
    panel1.add(myDownloadRadioButton,
               new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                   GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myComposerPathTextField = new TextFieldWithBrowseButton();
    panel1.add(myComposerPathTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                            GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW |
                                                            GridConstraints.SIZEPOLICY_WANT_GROW,
                                                            GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel2.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    myMainPanel.add(panel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW |
                                                GridConstraints.SIZEPOLICY_WANT_GROW,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW |
                                                GridConstraints.SIZEPOLICY_WANT_GROW, null, null,
                                                null));
    panel2.setBorder(
      PlainSmallWithIndent.createTitledBorder(null, "Package", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    panel2.add(myAddDependencyForm.getRootComponent(),
               new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    myMainPanel.add(mySettingsPanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                         GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                         GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                         null, null, null));
    final ButtonGroup buttonGroup;
    buttonGroup = new ButtonGroup();
    buttonGroup.add(myDownloadRadioButton);
    buttonGroup.add(myChosenComposerPathRadioButton);
  }

  /**
   * @noinspection ALL
   */
  public JComponent getRootComponent() {
    return myMainPanel;
  }
}
