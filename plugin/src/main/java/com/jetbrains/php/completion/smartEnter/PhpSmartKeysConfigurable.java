/*
 * Settings page that shows two of the stored PHP editor options as check boxes. The constructor
 * builds the panel at once, so both boxes exist before the settings framework calls reset,
 * isModified or apply. Those three work against the shared PhpSmartKeysConfiguration instance:
 * reset copies its flags into the boxes, isModified compares each box with its flag, and apply
 * writes both boxes back. The other flags that configuration holds are not shown on this page.
 */
package com.jetbrains.php.completion.smartEnter;

import com.intellij.application.options.editor.EditorOptionsProvider;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class PhpSmartKeysConfigurable implements EditorOptionsProvider {

  private JPanel myPanel;
  private JBCheckBox mySmartFunctionParametersCompletion;
  private JBCheckBox mySelectVariableIdentifierWithoutDollar;

  public PhpSmartKeysConfigurable() {
    // Must run here, since every other method reads myPanel or the check box fields and would hit
    // null without it.
    setupUI();
  }

  @Override
  public String getDisplayName() {
    // Title used in the settings tree; the panel border repeats the same text.
    return "PHP";
  }

  @Override
  public String getHelpTopic() {
    // No help topic is attached to this page.
    return null;
  }

  @Override
  public JComponent createComponent() {
    // Returns the panel built in the constructor rather than a new one, so repeated calls yield
    // the same component.
    return myPanel;
  }

  @Override
  public boolean isModified() {
    PhpSmartKeysConfiguration configuration = PhpSmartKeysConfiguration.getInstance();
    // True as soon as either box differs from its stored flag.
    return configuration.isSmartFunctionParametersCompletion() != mySmartFunctionParametersCompletion.isSelected() ||
           configuration.isSelectVariableNameWithoutDollar() != mySelectVariableIdentifierWithoutDollar.isSelected();
  }

  @Override
  public void apply() throws ConfigurationException {
    PhpSmartKeysConfiguration configuration = PhpSmartKeysConfiguration.getInstance();
    configuration.setSmartFunctionParametersCompletion(mySmartFunctionParametersCompletion.isSelected());
    // Writes both flags every time, even when only one of them changed.
    configuration.setSelectVariableNameWithoutDollar(mySelectVariableIdentifierWithoutDollar.isSelected());
  }

  @Override
  public void reset() {
    PhpSmartKeysConfiguration configuration = PhpSmartKeysConfiguration.getInstance();
    // Reads the current stored values, so unapplied edits in the boxes are discarded.
    mySmartFunctionParametersCompletion.setSelected(configuration.isSmartFunctionParametersCompletion());
    mySelectVariableIdentifierWithoutDollar.setSelected(configuration.isSelectVariableNameWithoutDollar());
  }

  @NotNull
  @Override
  public String getId() {
    return "editor.preferences.phpOptions";
  }

  // Builds the titled options panel with both check boxes and a trailing spacer.
  private void setupUI() {
    // Two-row grid in which row 0 holds the titled options panel and row 1 a spacer placed below
    // it.
    JPanel rootPanel = new JPanel();
    myPanel = rootPanel;
    rootPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootPanel.add(new Spacer(), new GridConstraints(1, 0, 1, 1, 0, 2, 1, 6, null, null, null));

    JPanel optionsPanel = new JPanel();
    optionsPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    optionsPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    rootPanel.add(optionsPanel, new GridConstraints(0, 0, 1, 1, 8, 2, 3, 3, null, null, null));
    optionsPanel.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null, "PHP", 0, 0, null, null));

    JBCheckBox smartParametersBox = new JBCheckBox();
    mySmartFunctionParametersCompletion = smartParametersBox;
    // Starts unchecked; reset later replaces this with the stored value.
    smartParametersBox.setSelected(false);
    smartParametersBox.setText("Enable smart function parameters completion");
    optionsPanel.add(smartParametersBox, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));

    JBCheckBox selectWithoutDollarBox = new JBCheckBox();
    mySelectVariableIdentifierWithoutDollar = selectWithoutDollarBox;
    selectWithoutDollarBox.setSelected(false);
    selectWithoutDollarBox.setText("Select variable name without '$' sign on double click");
    optionsPanel.add(selectWithoutDollarBox, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
  }

  /**
   * Same panel that createComponent returns.
   */
  public JComponent getRootComponent() {
    return myPanel;
  }
}
