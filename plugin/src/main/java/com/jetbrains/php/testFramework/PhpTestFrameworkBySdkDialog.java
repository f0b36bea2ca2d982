/*
 * Shows a modal dialog with a single interpreter combo box for adding a test framework
 * configuration bound to an interpreter. The constructor keeps only the interpreter-bound
 * configurations that already exist, then calls init, which builds the panel through
 * createCenterPanel. Validation accepts a selection only when it resolves to a remote interpreter
 * whose name no existing configuration already uses. Subclasses can change the combo box, the
 * label and which configurations count as existing.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreterComboBox;
import com.jetbrains.php.config.interpreters.PhpInterpretersManager;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>Base class for creating dialogs frameworks settings for interpreters
 * for subclasses please make relevant subclass of {@link PhpTestFrameworkBySdkConfiguration}</p>
 */
public class PhpTestFrameworkBySdkDialog extends DialogWrapper {

  protected Project myProject;
  /**
   * Filled by filterConfigurations and read by doValidate to reject an interpreter that is already
   * configured.
   */
  protected List<PhpTestFrameworkBySdkConfiguration> myExistingConfigurations;
  private final String myFrameworkName;
  protected PhpInterpreterComboBox myComboBox;

  protected PhpTestFrameworkBySdkDialog(@Nullable Project project,
                                        @NotNull String frameworkName,
                                        @NotNull List<PhpTestFrameworkConfiguration> configurations) {
    super(project, false);
    myProject = project;
    myExistingConfigurations = ContainerUtil.newArrayList();
    myFrameworkName = frameworkName;

    // Subclasses can override filterConfigurations to change which configurations count as
    // existing.
    for (PhpTestFrameworkConfiguration configuration : configurations) {
      filterConfigurations(configuration);
    }

    setTitle(PhpBundle.message("php.test.framework.by.sdk.new.settings.dialog.title", frameworkName));

    // Comes last because init builds the UI through createCenterPanel, which needs myProject and
    // the other fields already set.
    init();
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    initComboBox();
    Disposer.register(getDisposable(), myComboBox);
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints gc = new GridBagConstraints();
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.anchor = GridBagConstraints.NORTHWEST;
    // The label column takes no extra width. The combo box column gets weightx 1.0 below, so it
    // absorbs all spare horizontal space.
    gc.weightx = 0.0;
    gc.weighty = 1.0;
    gc.gridwidth = 1;
    gc.gridx = 0;
    gc.gridy = 0;

    JLabel label = new JLabel(getLabelText());
    panel.add(label, gc);
    gc.weightx = 1.0;
    gc.gridx++;

    // Fixes the combo box's preferred width at 200 pixels while keeping its natural height.
    myComboBox.setPreferredSize(new Dimension(200, myComboBox.getPreferredSize().height));
    label.setLabelFor(myComboBox);
    panel.add(myComboBox, gc);
    final Font font = myComboBox.getFont();
    if (font != null) {
      FontMetrics fontMetrics = myComboBox.getFontMetrics(font);
      // The panel is as wide as 60 letter "a" glyphs in the combo box font, so 7 pixels per glyph
      // gives 420 by 50. Without a font, the layout's own size is used.
      int preferredLength = fontMetrics.charWidth('a') * 60;
      panel.setPreferredSize(new Dimension(preferredLength, 50));
    }

    return panel;
  }

  protected void initComboBox() {
    // The predicate keeps only interpreters with remote data in the list.
    myComboBox = new PhpInterpreterComboBox(myProject, data -> data instanceof RemoteSdkAdditionalData);
    myComboBox.reset();
    Disposer.register(getDisposable(), myComboBox);
  }

  protected void filterConfigurations(@NotNull PhpTestFrameworkConfiguration configuration) {
    if (configuration instanceof PhpTestFrameworkBySdkConfiguration) {
      myExistingConfigurations.add((PhpTestFrameworkBySdkConfiguration)configuration);
    }
  }

  protected String getLabelText() {
    return PhpBundle.message("php.test.framework.by.sdk.dialog.label");
  }

  @Nullable
  public String getSelectedInterpreterName() {
    return myComboBox.getSelectedItemName();
  }

  @Nullable
  @Override
  protected ValidationInfo doValidate() {
    PhpInterpretersManager interpreterManager = PhpInterpretersManagerImpl.getInstance(myProject);
    // Resolves the selected name to an id and then to data. An empty selection or a local
    // interpreter fails this check and blocks OK.
    PhpSdkAdditionalData data = interpreterManager.findInterpreterDataById(interpreterManager.findInterpreterId(myComboBox.getSelectedItemName()));
    if (!(data instanceof RemoteSdkAdditionalData)) {
      return new ValidationInfo(PhpBundle.message("php.test.framework.by.sdk.settings.select.server", myFrameworkName), myComboBox);
    }

    // suppress add of exist interpreter
    for (PhpTestFrameworkBySdkConfiguration configuration : myExistingConfigurations) {
      String configurationName = PhpInterpretersManagerImpl.getInstance(myProject).findInterpreterName(configuration.getInterpreterId());
      if (StringUtil.equals(myComboBox.getSelectedItemName(), configurationName)) {
        return new ValidationInfo(PhpBundle.message("php.test.framework.by.sdk.settings.already.exist", myFrameworkName), myComboBox);
      }
    }

    return super.doValidate();
  }
}
