package com.jetbrains.php.config;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpreterComboBox;
import com.jetbrains.php.config.interpreters.PhpInterpretersConfigurable;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInterpreterConfigurationForm implements Disposable {
  private JPanel myMainPanel;
  private JBLabel myInterpreterLabel;
  protected JPanel myCustomizablePanel;
  protected PhpInterpreterComboBox myInterpreterComboBox;
  protected Project myProject;
  protected PhpInterpreterBasedConfig myInterpreterBasedConfig;
  private boolean myIsEditable = true;

  public PhpInterpreterConfigurationForm(@NotNull final Project project, @NotNull final PhpInterpreterBasedConfig interpreterBasedConfig) {
    myProject = project;
    myInterpreterBasedConfig = interpreterBasedConfig;
    setupUI();
    PhpInterpretersManagerImpl.getInstance(myProject);  //Ensure to be initialized
    initBrowseAction(project, interpreterBasedConfig);
    myInterpreterLabel.setLabelFor(myInterpreterComboBox);

    if (myProject.isInitialized()) {
      myProject.getMessageBus().connect(this).subscribe(PhpProjectConfigurationFacade.StateChangedListener.TOPIC, new PhpProjectConfigurationFacade.StateChangedListener() {
        @Override
        public void stateChanged() {
          final String name = interpreterBasedConfig.getInterpreterName();
          if (StringUtil.isNotEmpty(name)) {
            myInterpreterComboBox.reset(name);
          }

          onInterpreterChange();
        }
      });
    }

    showCustomizablePanel(false);

    Disposer.register(this, myInterpreterComboBox);
  }

  private void initBrowseAction(@NotNull final Project project, @NotNull final PhpInterpreterBasedConfig interpreterBasedConfig) {
    myInterpreterComboBox.setProject(project);

    myInterpreterComboBox.getButton().addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        PhpInterpretersConfigurable configurable = new PhpInterpretersConfigurable(project, myInterpreterComboBox.getSelectedItemName());
        final PhpInterpreter oldSelected = PhpInterpretersManagerImpl.getInstance(project).findInterpreter(interpreterBasedConfig.getInterpreterName());

        final boolean isOk = PhpUiUtil.editConfigurable(project, configurable);
        if (isOk && oldSelected != null) {
          final PhpInterpreter updated = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(oldSelected.getId());
          if (updated != null) {
            final String oldName = oldSelected.getName();
            final String newName = updated.getName();

            if (!StringUtil.equals(oldName, newName)) {
              PhpProjectConfigurationFacade.getInstance(project).onSelectedInterpreterRename(interpreterBasedConfig, oldName, newName);
            }
          }
        }

        if (isOk && myIsEditable) {
          myInterpreterComboBox.reset(configurable.getLastSelectedItemName());
        }
        else {
          myInterpreterComboBox.reset();
        }
      }
    });
  }

  public void setInterpreterEditable(boolean editable) {
    myIsEditable = editable;
    myInterpreterComboBox.getComboBox().setEnabled(editable);
  }

  @NotNull
  public JPanel getMainComponent() {
    return myMainPanel;
  }

  protected void onInterpreterChange() {

  }

  public void showCustomizablePanel(boolean isVisible) {
    myCustomizablePanel.setVisible(isVisible);
  }

  @Nullable
  public String getInterpreterName() {
    return myInterpreterComboBox.getSelectedItemName();
  }

  public void addInterpreterListener(@NotNull ChangeListener listener) {
    myInterpreterComboBox.addChangeListener(listener);
  }

  @Nullable
  public PhpInterpreter findSelectedInterpreter() {
    return PhpInterpretersManagerImpl.getInstance(myProject).findInterpreter(getInterpreterName());
  }

  @Nullable
  public PhpSdkAdditionalData findSelectedInterpreterData() {
    final PhpInterpreter interpreter = findSelectedInterpreter();
    return interpreter == null ? null : interpreter.getPhpSdkAdditionalData();
  }

  private void createUIComponents() {
    myInterpreterComboBox = createInterpreterComboBox();
  }

  @NotNull
  protected PhpInterpreterComboBox createInterpreterComboBox() {
    return new PhpInterpreterComboBox(null, null, false);
  }

  public void setAnchor(@Nullable javax.swing.JComponent anchor) {
    myInterpreterLabel.setAnchor(anchor);
  }

  @Override
  public void dispose() {
    myInterpreterBasedConfig = null;
  }

  public boolean isModified() {
    final String oldInterpreter = StringUtil.notNullize(myInterpreterBasedConfig.getInterpreterName());
    return !StringUtil.notNullize(getInterpreterName()).equals(oldInterpreter);
  }

  public void apply() {
    final String oldInterpreterName = myInterpreterBasedConfig.getInterpreterName();
    final String newInterpreterName = getInterpreterName();

    if (!StringUtil.notNullize(newInterpreterName).equals(StringUtil.notNullize(oldInterpreterName))) {
      myInterpreterBasedConfig.setInterpreterName(newInterpreterName);
      myProject.getMessageBus().syncPublisher(PhpProjectWorkspaceConfiguration.TOPIC).interpreterChanged();
    }
  }

  public void reset() {
    myInterpreterComboBox.reset(myInterpreterBasedConfig.getInterpreterName());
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
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(myMainPanel, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, true));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new BorderLayout(0, 0));
    myMainPanel.add(panel2, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    panel2.add(myInterpreterComboBox, BorderLayout.CENTER);
    myInterpreterLabel = new JBLabel();
    this.loadLabelText(myInterpreterLabel, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpProjectConfigurable.interpreter"));
    myMainPanel.add(myInterpreterLabel, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myCustomizablePanel = new JPanel();
    myCustomizablePanel.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myMainPanel.add(myCustomizablePanel, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 2, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, true));
    final Spacer spacer1 = new Spacer();
    panel1.add(spacer1, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_VERTICAL, 1, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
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
