package com.jetbrains.php.composer;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.labels.ActionLink;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerJsonForm  {

  private JPanel          myConfigPanel;
  private TextFieldWithBrowseButton myConfigPathTextField;
  private JBCheckBox      myAddPackagesAsLibrariesCheckBox;
  private JBCheckBox      mySyncComposerConfigCheckBox;
  private JBLabel          myUserSettingsStateLabel;
  private ActionLink      myOpenJsonLink;
  private final boolean   isVisible;
  private Project         myProject;
  private static final String OVERWRITTEN = PhpBundle.message("action.detect.user.settings.state.overwritten");
  private static final String SUPPORTED = PhpBundle.message("action.detect.user.settings.state.supported");

  public ComposerJsonForm(@NotNull final Project project, final boolean isVisible) {

    this.isVisible = isVisible;

    setupUI();

    if (!isVisible) {
      myConfigPanel.setVisible(false);
      return;
    }

    myProject = project;

    myUserSettingsStateLabel.setFont(UIUtil.getLabelFont(UIUtil.FontSize.MINI));


    final FileChooserDescriptor fileChooserDescriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor();
    myConfigPathTextField.addActionListener(
      new ComponentWithBrowseButton.BrowseFolderActionListener<JTextField>(
        PhpBundle.message("framework.composer.path.dialog.path.to.composer.json"),
        PhpBundle.message("framework.composer.path.dialog.specify.composer.json"),
        myConfigPathTextField,
        null,
        fileChooserDescriptor,
        TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT
      ) {
        @Override
        @Nullable
        protected VirtualFile getInitialFile() {
          if (StringUtil.isEmpty(myConfigPathTextField.getText())) {
            // suggest a composer.json found in the project when no path is set yet
            VirtualFile moduleComposerJson = ComposerUtils.findFileInProject(myConfigPanel,
                                                                             "composer.json");
            if (moduleComposerJson != null) {
              return moduleComposerJson;
            }
          }
          return super.getInitialFile();
        }
      });
    myConfigPathTextField.getTextField().getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(final javax.swing.event.DocumentEvent e) {
        configPathUpdated();
      }
    });
  }

  private void configPathUpdated() {
    final boolean isEnabled = !StringUtil.isEmptyOrSpaces(myConfigPathTextField.getText());
    myAddPackagesAsLibrariesCheckBox.setEnabled(isEnabled);
    mySyncComposerConfigCheckBox.setEnabled(isEnabled);
    myUserSettingsStateLabel.setEnabled(isEnabled);
    myOpenJsonLink.setEnabled(validateComposerJsonPath(myConfigPathTextField) == null);
  }

  boolean isModified(@NotNull final ComposerDataService projectSettings) {
    if (!isVisible) return false;
    String oldPath = StringUtil.nullize(projectSettings.getConfigPath());
    String newPath = StringUtil.nullize(myConfigPathTextField.getText());

    boolean composerJsonModified = oldPath == null ? newPath != null : !oldPath.equals(newPath);

    boolean synchronize = isSynchronized(projectSettings);
    boolean composerJsonOptionModified = mySyncComposerConfigCheckBox.isSelected() != synchronize;
    return composerJsonModified || composerJsonOptionModified || myAddPackagesAsLibrariesCheckBox.isSelected() != projectSettings.isUpdateLibrary();
  }

  void apply(@NotNull final ComposerDataService projectSettings) {
    if (!isVisible) return;
    projectSettings.setConfigPathAndLibraryUpdateStatus(StringUtil.nullize(myConfigPathTextField.getText()),
                                                        myAddPackagesAsLibrariesCheckBox.isSelected());
    if (!mySyncComposerConfigCheckBox.isSelected()) {
      projectSettings.setSynchronizationState(ComposerDataService.SynchronizationState.DONT_SYNCHRONIZE);
    }
    else {
      projectSettings.setSynchronizationState(ComposerDataService.SynchronizationState.SYNCHRONIZE);
    }
  }

  void reset(@NotNull final ComposerDataService projectSettings) {
    if (!isVisible) return;
    myConfigPathTextField.setText(StringUtil.nullize(projectSettings.getConfigPath()));
    configPathUpdated();
    myAddPackagesAsLibrariesCheckBox.setSelected(projectSettings.isUpdateLibrary());
    mySyncComposerConfigCheckBox.setSelected(isSynchronized(projectSettings));
    boolean defaultSettings = ComposerSettingSyncConfigClient.isDefaultAllSettings(myProject, projectSettings.getConfigPath())
                              || (projectSettings.getSynchronizationState() != ComposerDataService.SynchronizationState.NOT_INITIALIZED);
    myUserSettingsStateLabel.setText(defaultSettings ? SUPPORTED : OVERWRITTEN);
    myUserSettingsStateLabel.setIcon(defaultSettings ? null : UIUtil.getBalloonWarningIcon());
  }

  /** Whether the Composer config is synchronized: as chosen, or, while not chosen yet, when all its settings are the defaults. */
  private boolean isSynchronized(@NotNull ComposerDataService projectSettings) {
    return projectSettings.getSynchronizationState() == ComposerDataService.SynchronizationState.SYNCHRONIZE ||
           (projectSettings.getSynchronizationState() == ComposerDataService.SynchronizationState.NOT_INITIALIZED &&
            ComposerSettingSyncConfigClient.isDefaultAllSettings(myProject, projectSettings.getConfigPath()));
  }

  void setChangeListener(@NotNull final DocumentAdapter documentAdapter) {
    if (!isVisible) return;
    myConfigPathTextField.getTextField().getDocument().addDocumentListener(documentAdapter);
  }

  @Nullable
  ValidationInfo validate() {
    if (!isVisible) return null;
    return validateComposerJsonPath(myConfigPathTextField);
  }

  @SuppressWarnings("UnusedDeclaration")
  private void createUIComponents() {
    myOpenJsonLink = new ActionLink(PhpBundle.message("action.detect.composer.json.open"), new AnAction() {
      @Override
      public void actionPerformed(AnActionEvent e) {
        if (myOpenJsonLink.isEnabled()) {
          String text = myConfigPathTextField.getText();

          VirtualFile load = LocalFileSystem.getInstance().refreshAndFindFileByPath(text);
          if (load == null) {
            final String title = PhpBundle.message("action.detect.composer.json.not.found.title");
            final String message = PhpBundle.message("action.detect.composer.json.not.found", text);

            Messages.showMessageDialog(myProject, message, title, Messages.getWarningIcon());
            return;
          }
          final FileEditorManager editorManager = FileEditorManager.getInstance(myProject);
          if (editorManager != null) {
            editorManager.openFile(load, true);
          }
        }
      }
    });
    myOpenJsonLink.setPaintUnderline(false);
  }

  @Nullable
  private static ValidationInfo validateComposerJsonPath(TextFieldWithBrowseButton textFieldWithBrowseButton) {
    final String path = textFieldWithBrowseButton.getText();
    JComponent component = textFieldWithBrowseButton.getChildComponent();
    if (StringUtil.isEmptyOrSpaces(path)) {
      return new ValidationInfo(PhpBundle.message("framework.composer.path.form.empty.path.to.composer.json"), component);
    }

    final File composerJson = new File(path);
    if (!composerJson.exists()) {
      return new ValidationInfo(PhpBundle.message("framework.composer.file.0.is.not.found", path), component);
    }

    if (composerJson.isDirectory()) {
      return new ValidationInfo(PhpBundle.message("framework.composer.path.validation.0.is.a.directory", path), component);
    }

    if (!"composer.json".equals(composerJson.getName())) {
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
  private void setupUI() {
    createUIComponents();
    myConfigPanel = new JPanel();
    myConfigPanel.setLayout(new GridLayoutManager(5, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final Spacer spacer1 = new Spacer();
    myConfigPanel.add(spacer1, new GridConstraints(4, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    mySyncComposerConfigCheckBox = new JBCheckBox();
    mySyncComposerConfigCheckBox.setContentAreaFilled(true);
    mySyncComposerConfigCheckBox.setText("Synchronize IDE Settings with composer.json");
    mySyncComposerConfigCheckBox.setMnemonic('S');
    mySyncComposerConfigCheckBox.setDisplayedMnemonicIndex(0);
    myConfigPanel.add(mySyncComposerConfigCheckBox, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
    myUserSettingsStateLabel = new JBLabel();
    myUserSettingsStateLabel.setText("The settings (Php Language Level, Directories) may be updated");
    myUserSettingsStateLabel.setVisible(true);
    myConfigPanel.add(myUserSettingsStateLabel, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 2, false));
    myAddPackagesAsLibrariesCheckBox = new JBCheckBox();
    myAddPackagesAsLibrariesCheckBox.setText("Add packages as libraries");
    myAddPackagesAsLibrariesCheckBox.setMnemonic('A');
    myAddPackagesAsLibrariesCheckBox.setDisplayedMnemonicIndex(0);
    myConfigPanel.add(myAddPackagesAsLibrariesCheckBox, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new BorderLayout(7, 0));
    myConfigPanel.add(panel1, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    final JLabel label1 = new JLabel();
    label1.setText("Path to composer.json:");
    label1.setDisplayedMnemonic('C');
    label1.setDisplayedMnemonicIndex(8);
    panel1.add(label1, BorderLayout.WEST);
    myConfigPathTextField = new TextFieldWithBrowseButton();
    panel1.add(myConfigPathTextField, BorderLayout.CENTER);
    panel1.add(myOpenJsonLink, BorderLayout.EAST);
    label1.setLabelFor(myConfigPathTextField);
  }

  /**
   * @noinspection ALL
   */
  public JComponent getRootComponent() {
    return myConfigPanel;
  }
}
