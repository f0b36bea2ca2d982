package com.jetbrains.php.debug.validation;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.TextFieldWithHistory;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpDeploymentAwareUtil;
import com.jetbrains.php.config.PhpInfoValidationMessage;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.ui.PhpInfoLabelPanel;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;
import com.jetbrains.plugins.webDeployment.ui.WebServerCombo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpWebServerValidationForm extends JPanel {
  private static final String DEFAULT_HOST = "http://127.0.0.1/";
  private static PhpInfoLabelPanel LOCAL_INITIAL_LABEL;
  private static PhpInfoLabelPanel REMOTE_INITIAL_LABEL;

  static {
    String descr = "Validation script will be created locally and the result will be fetched by http request.";
    LOCAL_INITIAL_LABEL =
      PhpInfoLabelPanel.create(new PhpInfoValidationMessage(PhpInfoValidationMessage.MessageType.ERROR, PhpBundle.message("php.web.server.validation.configure.local"), descr));
    descr = "Validation script will be created locally and deployed to the remote server.<br>The result of validation will be fetched by http request.<br>Follow this <a href=\"https://confluence.jetbrains.com/display/PhpStorm/Deploying+PHP+applications+with+PhpStorm\">link</a> for more information about deployment.";
    REMOTE_INITIAL_LABEL =
      PhpInfoLabelPanel.create(new PhpInfoValidationMessage(PhpInfoValidationMessage.MessageType.ERROR, PhpBundle.message("php.web.server.validation.configure.remote"), descr));
  }

  private JPanel myMainPanel;
  private JRadioButton myLocalWebServerRadio;
  private JRadioButton myRemoteWebServerRadio;
  private TextFieldWithHistoryWithBrowseButton myPathToValidationScriptDir;
  private JTextField myValidationScriptUrl;
  private JPanel myWarningContainer;
  private JLabel myWebPathLabel;
  private JLabel myDeploymentLabel;
  private JLabel myPathToScriptLabel;
  private JPanel myWebServerPanel;
  private JPanel myWarningPanel;
  @Nullable
  private WebServerCombo myWebServerCombo = null;
  private ActionListener myRadioButtonListener;
  private Project myProject;
  private List<PhpInfoLabelPanel> myWarningLabels;
  private boolean myDisposed;

  public PhpWebServerValidationForm(@NotNull final Project project, @NotNull Disposable parent) {
    super(new BorderLayout());
    setupUI();
    myWarningLabels = new ArrayList<PhpInfoLabelPanel>();
    myDisposed = false;
    myProject = project;
    add(myMainPanel, BorderLayout.CENTER);
    createWarningPanel();
    myRadioButtonListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        radioSelected();
      }
    };
    myLocalWebServerRadio.addActionListener(myRadioButtonListener);
    myRemoteWebServerRadio.addActionListener(myRadioButtonListener);
    final String title = PhpBundle.message("php.web.server.validation.chose.path.to.script");
    final String description = PhpBundle.message("php.web.server.validation.chose.path.to.script.description");
    FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor();

    final TextFieldWithHistory textFieldComponent = myPathToValidationScriptDir.getChildComponent();
    ComponentWithBrowseButton.BrowseFolderActionListener<TextFieldWithHistory> browseListener =
      new ComponentWithBrowseButton.BrowseFolderActionListener<TextFieldWithHistory>(title, description, myPathToValidationScriptDir, project, descriptor, TextComponentAccessor.TEXT_FIELD_WITH_HISTORY_WHOLE_TEXT) {
        @Override
        protected void onFileChosen(@NotNull VirtualFile chosenFile) {
          super.onFileChosen(chosenFile);
          textFieldComponent.addCurrentTextToHistory();
        }
      };
    myPathToValidationScriptDir.addBrowseFolderListener(project, browseListener);
    FileChooserFactory.getInstance().installFileCompletion(textFieldComponent.getTextEditor(), descriptor, true, project);

    VirtualFile baseDir = project.getBaseDir();
    if (baseDir != null) {
      textFieldComponent.setText(FileUtil.toSystemDependentName(baseDir.getPath()));
    }
    textFieldComponent.addCurrentTextToHistory();
    Disposer.register(parent, myPathToValidationScriptDir);

    if (!PhpDeploymentAwareUtil.isDeploymentPluginEnabled()) {
      myRemoteWebServerRadio.setVisible(false);
    }
    else {
      myWebServerCombo = new WebServerCombo(false, -1, false);
      myWebServerCombo.setPreferredSize(new Dimension(200, myWebServerCombo.getPreferredSize().height));
      myWebServerCombo.setProject(myProject);
      myWebServerCombo.reset(null);
      myWebServerPanel.setLayout(new BorderLayout());
      myWebServerPanel.add(myWebServerCombo, BorderLayout.CENTER);
    }

    myPathToScriptLabel.setLabelFor(myPathToValidationScriptDir);
    myWebPathLabel.setLabelFor(myValidationScriptUrl);
    myDeploymentLabel.setLabelFor(myWebServerCombo);
    myValidationScriptUrl.setText(DEFAULT_HOST);

    // default state
    myLocalWebServerRadio.setSelected(true);
    reset();
    radioSelected();
  }

  private void createUIComponents() {
  }

  private void radioSelected() {
    boolean local = myLocalWebServerRadio.isSelected();
    myWebPathLabel.setVisible(local);
    myValidationScriptUrl.setVisible(local);

    boolean remote = myWebServerCombo != null && myRemoteWebServerRadio.isSelected();
    myDeploymentLabel.setVisible(remote);
    if (myWebServerCombo != null) {
      myWebServerCombo.setVisible(remote);
    }

    if (myWarningLabels.size() == 1 && (myWarningLabels.get(0) == LOCAL_INITIAL_LABEL && remote || myWarningLabels.get(0) == REMOTE_INITIAL_LABEL && local)) {
      resetWarnings();
    }
  }

  protected void createWarningPanel() {
    myWarningPanel = new JPanel(new VerticalFlowLayout(VerticalFlowLayout.TOP));
    final Border titledBorder = IdeBorderFactory.createTitledBorder("Information", false);
    final Border emptyBorder = IdeBorderFactory.createEmptyBorder(0, 5, 5, 5);
    final Border border = BorderFactory.createCompoundBorder(titledBorder, emptyBorder);
    myWarningPanel.setBorder(border);

    if (myWebServerCombo == null || myWebServerCombo.getSelectedServer() == null) {
      resetWarnings();
    }
    myWarningContainer.add(myWarningPanel, BorderLayout.CENTER);
    myWarningContainer.setPreferredSize(JBUI.size(530, 170));
  }

  protected void doValidateAction() {
    apply();

    VirtualFile directory = PhpRunUtil.findDirectory(myPathToValidationScriptDir.getChildComponent().getText());
    if (directory == null) {
      myWarningLabels.clear();
      PhpInfoValidationMessage message =
        new PhpInfoValidationMessage(PhpInfoValidationMessage.MessageType.FAIL, PhpBundle.message("php.web.server.validation.invalid.path.to.script"));
      myWarningLabels.add(PhpInfoLabelPanel.create(message));
      updateWarningPanel();
      return;
    }

    PhpWebServerValidator validator = createWebServerValidator();
    try {
      final List<PhpInfoValidationMessage> validate = validator.validate(directory, myWarningContainer);
      myWarningLabels.clear();
      for (PhpInfoValidationMessage message : validate) {
        myWarningLabels.add(PhpInfoLabelPanel.create(message));
      }
      updateWarningPanel();
    }
    catch (ProcessCanceledException e) {
      resetWarnings();
    }
  }

  /** Fills in the web path where the validation script is requested. */
  public void setValidationScriptUrl(@NotNull String url) {
    myValidationScriptUrl.setText(url);
  }

  private PhpWebServerValidator createWebServerValidator() {
    if (myLocalWebServerRadio.isSelected() || myWebServerCombo == null) {
      return new PhpLocalWebServerValidator(myProject, myValidationScriptUrl.getText());
    }
    else {
      return new PhpRemoteWebServerValidator(myProject, myWebServerCombo.getSelectedServer(), myWarningContainer);
    }
  }

  private void resetWarnings() {
    myWarningLabels.clear();
    myWarningLabels.add(myLocalWebServerRadio.isSelected() ? LOCAL_INITIAL_LABEL : REMOTE_INITIAL_LABEL);
    updateWarningPanel();
  }

  private void updateWarningPanel() {
    UIUtil.invokeAndWaitIfNeeded(new Runnable() {
      @Override
      public void run() {
        if (myDisposed) {
          return;
        }
        myWarningPanel.removeAll();
        for (PhpInfoLabelPanel label : myWarningLabels) {
          myWarningPanel.add(label);
        }
        myWarningPanel.updateUI();
      }
    });
  }

  protected void disposeUI() {
    myDisposed = true;
    myLocalWebServerRadio.removeActionListener(myRadioButtonListener);
    myRemoteWebServerRadio.removeActionListener(myRadioButtonListener);
    myRadioButtonListener = null;
    if (myWebServerCombo != null) {
      Disposer.dispose(myWebServerCombo);
    }
  }

  private void apply() {
    PhpWebServerValidationCache.State state = PhpWebServerValidationCache.getInstance(myProject).getState();
    if (state != null) {
      state.setType(myRemoteWebServerRadio.isSelected() ? PhpWebServerValidationCache.PhpWebServerValidationType.REMOTE
                                                        : PhpWebServerValidationCache.PhpWebServerValidationType.LOCAL);
      state.setPathToValidationScript(StringUtil.notNullize(myPathToValidationScriptDir.getText()));
      state.setWebPathToValidationScript(StringUtil.notNullize(myValidationScriptUrl.getText()));
      if (myWebServerCombo != null) {
        final WebServerConfig server = myWebServerCombo.getSelectedServer();
        if (server != null) {
          state.setDeploymentServerId(server.getId());
        }
      }
    }
  }

  private void reset() {
    PhpWebServerValidationCache.State state = PhpWebServerValidationCache.getInstance(myProject).getState();
    if (state != null) {
      String pathToValidationScriptDir = state.getPathToValidationScript();
      if (pathToValidationScriptDir != null) {
        myPathToValidationScriptDir.getChildComponent().setText(pathToValidationScriptDir);
      }

      String webPathToValidationScript = state.getWebPathToValidationScript();
      if (webPathToValidationScript != null) {
        myValidationScriptUrl.setText(webPathToValidationScript);
      }

      final boolean pluginEnabled = PhpDeploymentAwareUtil.isDeploymentPluginEnabled();
      if (pluginEnabled && state.getType() == PhpWebServerValidationCache.PhpWebServerValidationType.REMOTE) {
        assert myWebServerCombo != null;
        myRemoteWebServerRadio.setSelected(true);
      }
      else {
        myLocalWebServerRadio.setSelected(true);
      }

      if (pluginEnabled) {
        final WebServerConfig server = WebServersConfigManager.getInstance(myProject).findServer(state.getDeploymentServerId());
        if (server != null) {
          myWebServerCombo.selectServer(server);
        }
      }
    }
  }

  // GUI initializer generated by IntelliJ IDEA GUI Designer
  // >>> IMPORTANT!! <<<
  // DO NOT EDIT OR ADD ANY CODE HERE!
  private void setupUI() {
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new BorderLayout(0, 0));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myMainPanel.add(panel1, BorderLayout.NORTH);
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    myLocalWebServerRadio = new JRadioButton();
    loadButtonText(myLocalWebServerRadio, ResourceBundle.getBundle("messages/PhpBundle").getString("php.web.server.validation.local.web.server.radio"));
    panel2.add(myLocalWebServerRadio, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    myRemoteWebServerRadio = new JRadioButton();
    loadButtonText(myRemoteWebServerRadio, ResourceBundle.getBundle("messages/PhpBundle").getString("php.web.server.validation.remote.web.server.radio"));
    panel2.add(myRemoteWebServerRadio, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(panel3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    myPathToValidationScriptDir = new TextFieldWithHistoryWithBrowseButton();
    panel3.add(myPathToValidationScriptDir, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    myPathToScriptLabel = new JLabel();
    loadLabelText(myPathToScriptLabel, ResourceBundle.getBundle("messages/PhpBundle").getString("php.web.server.validation.local.path.to.script"));
    myPathToScriptLabel.setToolTipText(ResourceBundle.getBundle("messages/PhpBundle").getString("php.web.server.validation.local.path.to.script.tooltip"));
    panel3.add(myPathToScriptLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    myWebPathLabel = new JLabel();
    loadLabelText(myWebPathLabel, ResourceBundle.getBundle("messages/PhpBundle").getString("php.web.server.validation.url.to.validation.script"));
    myWebPathLabel.setToolTipText(ResourceBundle.getBundle("messages/PhpBundle").getString("php.web.server.validation.url.to.validation.script.tooltip"));
    panel3.add(myWebPathLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    myValidationScriptUrl = new JTextField();
    panel3.add(myValidationScriptUrl, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
    myDeploymentLabel = new JLabel();
    loadLabelText(myDeploymentLabel, ResourceBundle.getBundle("messages/PhpBundle").getString("php.web.server.validation.deployment.server"));
    myDeploymentLabel.setToolTipText(ResourceBundle.getBundle("messages/PhpBundle").getString("php.web.server.validation.deployment.server.tooltip"));
    panel3.add(myDeploymentLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    myWebServerPanel = new JPanel();
    myWebServerPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel3.add(myWebServerPanel, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    myWarningContainer = new JPanel();
    myWarningContainer.setLayout(new BorderLayout(0, 0));
    myMainPanel.add(myWarningContainer, BorderLayout.CENTER);
    final Spacer spacer1 = new Spacer();
    myWarningContainer.add(spacer1, BorderLayout.CENTER);
    final ButtonGroup buttonGroup;
    buttonGroup = new ButtonGroup();
    buttonGroup.add(myLocalWebServerRadio);
    buttonGroup.add(myRemoteWebServerRadio);
  }

  /**
   * @noinspection ALL
   */
  public JComponent getRootComponent() {
    return myMainPanel;
  }

  private void loadLabelText(JLabel component, String text) {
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

  private void loadButtonText(AbstractButton component, String text) {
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
      component.setMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
