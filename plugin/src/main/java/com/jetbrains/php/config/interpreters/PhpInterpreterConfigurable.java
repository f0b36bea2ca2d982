package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteSdkException;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.Processor;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.ui.PhpConfigurableItem;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInterpreterConfigurable extends PhpConfigurableItem implements Iconable {
  private static final Logger LOG = Logger.getInstance(PhpInterpreterConfigurable.class.getName());
  @NonNls private static final String DISPLAY_NAME = "Interpreter";
  private JPanel myMainPanel;
  private JPanel myGeneral;
  private PhpInterpreterComponent myInterpreterComponent;
  @SuppressWarnings({"unused", "RedundantSuppression"})
  private PhpConfigurationOptionsComponent myOptionsComponent;
  private JBLabel myWarningLabel;
  @SuppressWarnings({"unused", "RedundantSuppression"})
  private JBCheckBox myIsProjectLevel;

  protected final @NotNull Project myProject;
  private final @NotNull PhpInterpreter myInterpreter;

  public PhpInterpreterConfigurable(@NotNull final Project project, @NotNull PhpInterpreter interpreter) {
    myProject = project;
    myInterpreter = interpreter;
    setupUI();
    init();
  }


  private void init() {
    final Processor<String> postProcessor = new Processor<String>() {
      @Override
      public boolean process(String s) {
        updateWarningLabel(s);
        return true;
      }
    };

    myIsProjectLevel = new JBCheckBox(PhpBundle.message("PhpInterpreterConfigurable.configuration.project.level"));
    String interpreterName = myInterpreter.getName();
    if (myInterpreter.isRemote()) {
      final PhpRemoteInterpreterManager remoteManager = PhpRemoteInterpreterManager.getInstance();
      if (remoteManager == null) {
        LOG.warn("Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.");
        return;
      }


      final PhpSdkAdditionalData data = myInterpreter.getPhpSdkAdditionalData();

      myInterpreterComponent = remoteManager.createRemoteInterpreterEditor(myProject, interpreterName, data);
    } else {
      myInterpreterComponent = new PhpLocalInterpreterComponent(myProject, myInterpreter.getPhpSdkAdditionalData(), interpreterName);
    }
    myGeneral.setLayout(new BorderLayout());
    myGeneral.add(myInterpreterComponent.getMainPanel(), BorderLayout.CENTER);
  }

  @Override
  protected JComponent createTopRightComponent() {
    if (myProject.isDefault()) {
      myIsProjectLevel.setEnabled(false);
      myIsProjectLevel.setToolTipText(PhpBundle.message("PhpInterpreterConfigurable.configuration.default.project.tooltip"));
    }
    else {
      myIsProjectLevel.setEnabled(true);
      myIsProjectLevel.setToolTipText(PhpBundle.message("PhpInterpreterConfigurable.configuration.project.tooltip"));
    }

    return myIsProjectLevel;
  }

  private void createUIComponents() {
    myWarningLabel = new JBLabel();
    myWarningLabel.setVisible(false);
  }

  private void updateWarningLabel(@Nullable String warning) {
    if (warning != null) {
      myWarningLabel.setVisible(true);
      myWarningLabel.setText(warning);
      myWarningLabel.setIcon(UIUtil.getBalloonWarningIcon());
    }
    else {
      myWarningLabel.setVisible(false);
    }
  }

  @Override
  public JComponent createComponent() {
    return myMainPanel;
  }

  @Override
  public boolean isModified() {
    if (myInterpreter.isProjectLevel() != myIsProjectLevel.isSelected()) {
      return true;
    }
    //noinspection SimplifiableIfStatement
    if (myInterpreterComponent != null &&
        myInterpreterComponent.isModified(myInterpreter.getName(), myInterpreter.getPhpSdkAdditionalData(), myInterpreter)) {
      return true;
    }
    return !myOptionsComponent.getConfigurationOptionsData().equals(myInterpreter.getConfigurationOptions());
  }

  @Override
  public void apply() throws ConfigurationException {
    List<PhpConfigurationOptionData> configurationOptionDataList = myOptionsComponent.getConfigurationOptionsData();
    for (PhpConfigurationOptionData option : configurationOptionDataList) {
      if (StringUtil.isEmptyOrSpaces(option.getName())) {
        throw new ConfigurationException(PhpBundle.message("PhpInterpreterConfigurable.configuration.options.with.empty.name.are.not.allowed"));
      }
    }

    myInterpreter.setIsProjectLevel(myIsProjectLevel.isSelected());

    if (myInterpreterComponent != null) {
      try {
        myInterpreterComponent.apply(myInterpreter);
      }
      catch (RemoteSdkException e) {
        throw new ConfigurationException("Can't save '" + getInterpreterName() + "': " + e.getMessage());
      }
    }

    myInterpreter.setConfigurationOptions(configurationOptionDataList);
  }

  @Override
  public void reset() {
    myIsProjectLevel.setSelected(myInterpreter.isProjectLevel());
    if (myInterpreterComponent != null) {
      myInterpreterComponent.reset(myInterpreter.getName(), myInterpreter.getPhpSdkAdditionalData(), myInterpreter);
    }
    myOptionsComponent.setConfigurationOptions(myInterpreter.getConfigurationOptions());
  }

  @Override
  public void disposeUIResources() {
    if (myInterpreterComponent != null) {
      myInterpreterComponent.disposeUIResources();
    }
    Disposer.dispose(myOptionsComponent);
  }

  @Nls
  @Override
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  @Override
  public String getHelpTopic() {
    return null;
  }

  @Nullable
  public PhpInfo getLastLoadedPhpInfo() {
    return myInterpreterComponent != null ? myInterpreterComponent.getLastLoadedPhpInfo() : null;
  }

  public @NotNull String getInterpreterName() {
    return myInterpreter.getName();
  }

  @Override
  public Icon getIcon(@IconFlags final int flags) {
    return myInterpreterComponent != null ? myInterpreterComponent.getIcon(myInterpreter.getPhpSdkAdditionalData()) : null;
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
    myMainPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 5, 5, 5), -1, -1, false, false));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myMainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null,
                                                null));
    myGeneral = new JPanel();
    myGeneral.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myGeneral.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    panel1.add(myGeneral, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL,
                                              GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                              GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel2.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    panel1.add(panel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                           GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                           GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    panel2.setBorder(
      com.intellij.ui.IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null, "Advanced", TitledBorder.DEFAULT_JUSTIFICATION,
                                                                               TitledBorder.DEFAULT_POSITION, null, null));
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel2.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                           GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                           GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    myOptionsComponent = new PhpConfigurationOptionsComponent();
    panel3.add(myOptionsComponent, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL,
                                                       GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                       GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null,
                                                       null, null));
    final JBLabel jBLabel1 = new JBLabel();
    this.loadLabelText(jBLabel1,
                             ResourceBundle.getBundle("messages/PhpBundle")
                                           .getString("PhpInterpreterConfigurable.configuration.options.description"));
    jBLabel1.setFontColor(UIUtil.FontColor.BRIGHTER);
    jBLabel1.setComponentStyle(UIUtil.ComponentStyle.MINI);
    panel3.add(jBLabel1,
               new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                                   GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
    final Spacer spacer1 = new Spacer();
    panel2.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                            GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                            GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final JPanel panel4 = new JPanel();
    panel4.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel2.add(panel4, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                           GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                           GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    myWarningLabel.setEnabled(true);
    myWarningLabel.setText("Label");
    panel4.add(myWarningLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                   GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                                                   null, null, null));
    final Spacer spacer2 = new Spacer();
    panel4.add(spacer2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                            GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                            GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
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
