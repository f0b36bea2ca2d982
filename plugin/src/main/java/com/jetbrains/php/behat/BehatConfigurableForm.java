package com.jetbrains.php.behat;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextBrowseFolderListener;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.NotNullComputable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.Alarm;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.behat.version.BehatVersionCache;
import com.jetbrains.php.behat.version.BehatVersionDetector;
import com.jetbrains.php.behat.version.BehatVersionLabel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.ui.PhpSelectableLinkLabel;
import com.jetbrains.php.ui.PhpUiUtil;
import com.jetbrains.php.util.PhpConfigurationUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BehatConfigurableForm<S extends BehatSettings> implements UnnamedConfigurable {
  private static final Logger LOG = Logger.getInstance(BehatConfigurableForm.class.getName());
  private static final String GET_BEHAT_PHAR_URL = "https://github.com/downloads/Behat/Behat/behat.phar";
  private JPanel myMainPanel;
  private JBCheckBox myUseConfigurationFileJBCheckBox;
  private TextFieldWithBrowseButton myConfigurationFileTextField;
  private TextFieldWithBrowseButton myBehatPathTextField;
  protected PhpSelectableLinkLabel myDownloadPharHyperlinkLabel;
  private BehatVersionLabel myBehatVersionLabel;

  protected final
  @NotNull
  Project myProject;
  private JPanel myBehatPathPanel;
  protected S mySettings;
  private
  @Nullable
  String myLastLoadedVersion = null;
  final
  @NotNull
  Alarm myReloadAlarm;
  private boolean myDisposed = false;

  public BehatConfigurableForm(@NotNull final Project project, @NotNull S settings) {
    myProject = project;
    mySettings = settings;

    setupUI();
    myReloadAlarm = new Alarm();
    myReloadAlarm.setActivationComponent(myMainPanel);

    myBehatPathPanel.add(PhpUiUtil
                           .createHorizontalActionsToolbar(new AnAction[]{
                             PhpUiUtil.createReloadAction(new Runnable() {
                               public void run() {
                                 scheduleBehatInfoComputation(true);
                               }
                             },
                                                          new NotNullComputable<Boolean>() {

                                                            @Override
                                                            public Boolean compute() {
                                                              return !myDisposed;
                                                            }
                                                          }
                             )}), BorderLayout.EAST);
    final ActionListener updateStateActionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateConfigurationFile();
      }
    };
    myUseConfigurationFileJBCheckBox.addActionListener(updateStateActionListener);
  }

  public void scheduleBehatInfoComputation(final boolean interactive) {
    if (myDisposed) {
      return;
    }
    myReloadAlarm.cancelAllRequests();
    myReloadAlarm.addComponentRequest(new Runnable() {
      public void run() {
        reloadBehatVersion(interactive);
      }
    }, 200);
  }

  private void reloadBehatVersion(final boolean interactive) {
    final S settings = getBehatSettings();

    PhpInterpreter interpreter;
    if (settings instanceof BehatByInterpreterSettings) {
      final String interpreterId = ((BehatByInterpreterSettings)settings).getInterpreterId();
      interpreter = PhpInterpretersManagerImpl.getInstance(myProject).findInterpreterById(interpreterId);
    }
    else {
      final PhpProjectConfigurationFacade facade = PhpProjectConfigurationFacade.getInstance(myProject);
      interpreter = facade.getInterpreter();
    }

    final String validationInterpreterMessage =
      validateInterpreter(interpreter, !(settings instanceof BehatByInterpreterSettings));

    if (StringUtil.isNotEmpty(validationInterpreterMessage)) {
      showWarning(BehatBundle.message("php.behat.configuration.ui.no.interpreter.is.selected"),
                  validationInterpreterMessage, interactive);
      return;
    }

    final String newPath = BehatVersionDetector.getPathToBehatExecutable(getBehatSettingsName(), myBehatPathTextField.getText());
    try {
      assert interpreter != null;
      myLastLoadedVersion = BehatVersionDetector.getInstance().getVersion(myProject, interpreter, newPath);
      myLastLoadedVersion = StringUtil.nullize(myLastLoadedVersion);
    }
    catch (ExecutionException e) {
      myLastLoadedVersion = null;
      showWarning(BehatBundle.message("php.behat.configuration.ui.can.not.detect.behat.version.title"), e.getMessage(), interactive);
    }
    resetBehatVersion(newPath, myLastLoadedVersion);
  }

  private void showWarning(final @NotNull String title, final @NotNull String message, boolean interactive) {
    if (interactive) {
      Messages.showMessageDialog(myProject, message, title, Messages.getErrorIcon());
    }
    LOG.warn(message);
  }

  private void resetBehatVersion(final @Nullable String path, final @Nullable String version) {
    UIUtil.invokeAndWaitIfNeeded(new Runnable() {
      public void run() {
        final String pathFromTextField = myBehatPathTextField.getText();
        if (StringUtil.isNotEmpty(path) && !FileUtil.pathsEqual(pathFromTextField, path)) {
          myBehatPathTextField.setText(path);
        }
        myBehatVersionLabel.setVersion(version);
      }
    });
  }

  private static
  @Nullable
  String validateInterpreter(@Nullable final PhpInterpreter interpreter, boolean checkLocal) {
    String error = null;
    if (interpreter == null) {
      error = BehatBundle.message("php.behat.configuration.ui.select.interpreter");
    }
    else if (checkLocal) {
      boolean isRemote = interpreter.isRemote();
      if (isRemote) {
        error = BehatBundle.message("php.behat.configuration.ui.select.local.interpreter");
      }
    }
    return error;
  }


  public
  @NotNull
  S getBehatSettings() {
    return mySettings;
  }

  public
  @NotNull
  String getBehatSettingsName() {
    return mySettings.getDefaultName(myProject);
  }


  public
  @Nullable
  String getLastLoadedVersion() {
    return myLastLoadedVersion;
  }

  protected void addBrowseFolderListener(@NotNull final Project project, @NotNull final TextFieldWithBrowseButton textField, boolean folder) {
    final FileChooserDescriptor fileChooserDescriptor =
      folder ? FileChooserDescriptorFactory.createSingleFileOrFolderDescriptor() :
      FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor();
    final TextBrowseFolderListener listener = new TextBrowseFolderListener(fileChooserDescriptor, project) {
      @Override
      protected void onFileChosen(@NotNull VirtualFile chosenFile) {
        super.onFileChosen(chosenFile);
        scheduleBehatInfoComputation(true);
      }
    };
    textField.addBrowseFolderListener(listener);
  }

  @Nullable
  public JComponent createComponent() {
    addBrowseFolderListener(myProject, myBehatPathTextField, true);
    addBrowseFolderListener(myProject, myConfigurationFileTextField, false);
    return myMainPanel;
  }

  public boolean isModified() {
    return isModified(getBehatSettings());
  }

  protected boolean isModified(@NotNull final BehatSettings state) {
    return
      PhpConfigurationUtil.isModified(myBehatPathTextField, state.getBehatPath()) ||
      (myUseConfigurationFileJBCheckBox.isSelected() != state.isUseConfigurationFile()) ||
      PhpConfigurationUtil.isModified(myConfigurationFileTextField, state.getConfigurationFilePath()) ||
      !StringUtil.equals(BehatVersionCache.getInstance(myProject).getVersion(state.getDefaultName(myProject)), myLastLoadedVersion);
  }

  public void apply() {
    apply(getBehatSettings());
  }

  protected void apply(@NotNull final BehatSettings state) {
    state.setBehatPath(myBehatPathTextField.getText());
    state.setUseConfigurationFile(myUseConfigurationFileJBCheckBox.isSelected());
    state.setConfigurationFilePath(StringUtil.nullize(myConfigurationFileTextField.getText()));
  }

  public void reset() {
    reset(getBehatSettings());
  }

  public void disposeUIResources() {
    myDisposed = true;
    Disposer.dispose(myReloadAlarm);
  }

  protected void reset(@NotNull final BehatSettings state) {
    myBehatPathTextField.setText(state.getBehatPath());

    myUseConfigurationFileJBCheckBox.setSelected(state.isUseConfigurationFile());
    myConfigurationFileTextField.setText(state.getConfigurationFilePath());

    myLastLoadedVersion = BehatVersionCache.getInstance(myProject).getVersion(state.getDefaultName(myProject));
    if (myLastLoadedVersion == null && !ApplicationManager.getApplication().isUnitTestMode()) {
      scheduleBehatInfoComputation(false);
    }
    else {
      resetBehatVersion(state.getBehatPath(), myLastLoadedVersion);
    }
    updateConfigurationFile();
  }

  final void updateConfigurationFile() {
    myConfigurationFileTextField.setEnabled(myUseConfigurationFileJBCheckBox.isSelected());
  }

  private void createUIComponents() {
    myBehatVersionLabel = new BehatVersionLabel();
    myBehatVersionLabel.setVersion(null);
    myDownloadPharHyperlinkLabel = new PhpSelectableLinkLabel(BehatBundle.message("php.behat.configuration.ui.download.behat.phar.link.text"), GET_BEHAT_PHAR_URL);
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
    myMainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 5, 5, 5), -1, -1));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    panel1.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    myMainPanel.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    panel1.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null, ResourceBundle.getBundle("messages/BehatBundle")
      .getString("php.behat.configuration.ui.test.runner"), 0, 0, null, null));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panel2, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0,
                                           true));
    myConfigurationFileTextField = new TextFieldWithBrowseButton();
    panel2.add(myConfigurationFileTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                                 GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                 GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myUseConfigurationFileJBCheckBox = new JBCheckBox();
    loadButtonText(myUseConfigurationFileJBCheckBox, ResourceBundle.getBundle("messages/BehatBundle")
      .getString("php.behat.configuration.ui.use.configuration.file"));
    panel2.add(myUseConfigurationFileJBCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                                     GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                                                                     null, null, null));
    myMainPanel.add(new Spacer(), new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                                      GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                      GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null,
                                                      null, null));
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    panel3.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    myMainPanel.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    panel3.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null, ResourceBundle.getBundle("messages/BehatBundle")
      .getString("php.behat.configuration.ui.behat.library"), 0, 0, null, null));
    final JPanel panel4 = new JPanel();
    panel4.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));
    panel3.add(panel4, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JBLabel jBLabel1 = new JBLabel();
    loadLabelText(jBLabel1, ResourceBundle.getBundle("messages/BehatBundle").getString("php.behat.configuration.ui.path.to.phpunit.phar"));
    panel4.add(jBLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                             GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    panel4.add(myDownloadPharHyperlinkLabel, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                                 GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                 GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JPanel panel5 = new JPanel();
    panel5.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    panel4.add(panel5, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    panel5.add(myBehatVersionLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
                                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    panel5.add(new Spacer(), new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                 GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                 GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    myBehatPathPanel = new JPanel();
    myBehatPathPanel.setLayout(new BorderLayout(0, 0));
    panel4.add(myBehatPathPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                     GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                     GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    myBehatPathTextField = new TextFieldWithBrowseButton();
    myBehatPathPanel.add(myBehatPathTextField, BorderLayout.CENTER);
    final ButtonGroup buttonGroup;
    buttonGroup = new ButtonGroup();
  }

  /**
   * @noinspection ALL
   */
  public JComponent getRootComponent() {
    return myMainPanel;
  }

  private void loadLabelText(final JLabel jLabel1, final String s) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == '&') {
        i++;
        if (i == s.length()) break;
        if (!haveMnemonic && s.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = s.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(s.charAt(i));
    }
    jLabel1.setText(result.toString());
    if (haveMnemonic) {
      jLabel1.setDisplayedMnemonic(mnemonic);
      jLabel1.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  private void loadButtonText(final AbstractButton abstractButton, final String s) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == '&') {
        i++;
        if (i == s.length()) break;
        if (!haveMnemonic && s.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = s.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(s.charAt(i));
    }
    abstractButton.setText(result.toString());
    if (haveMnemonic) {
      abstractButton.setMnemonic(mnemonic);
      abstractButton.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
