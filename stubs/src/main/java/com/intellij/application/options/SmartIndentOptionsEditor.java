// Stand-in for the IDE platform's SmartIndentOptionsEditor: the indent part of a code style page with continuation and smart-tab options.
package com.intellij.application.options;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SmartIndentOptionsEditor extends IndentOptionsEditor {
  private JCheckBox myCbSmartTabs;
  private JTextField myContinuationIndentField;

  @Override
  protected void addComponents() {
    super.addComponents();
    add(myCbSmartTabs = new JCheckBox("Smart tabs"));
    add(new JLabel("Continuation indent:"));
    add(myContinuationIndentField = new JTextField(4));
  }

  @Override
  public boolean isModified(CodeStyleSettings settings, CommonCodeStyleSettings.IndentOptions options) {
    return super.isModified(settings, options) || myCbSmartTabs.isSelected() != options.SMART_TABS ||
           !myContinuationIndentField.getText().trim().equals(String.valueOf(options.CONTINUATION_INDENT_SIZE));
  }

  @Override
  public void apply(CodeStyleSettings settings, CommonCodeStyleSettings.IndentOptions options) {
    super.apply(settings, options);
    options.SMART_TABS = myCbSmartTabs.isSelected();
    // The continuation field is parsed the same way and throws on input that is not a number,
    // unlike the platform's editor.
    options.CONTINUATION_INDENT_SIZE = Integer.parseInt(myContinuationIndentField.getText().trim());
  }

  @Override
  public void reset(CodeStyleSettings settings, CommonCodeStyleSettings.IndentOptions options) {
    super.reset(settings, options);
    myCbSmartTabs.setSelected(options.SMART_TABS);
    myContinuationIndentField.setText(String.valueOf(options.CONTINUATION_INDENT_SIZE));
  }
}
