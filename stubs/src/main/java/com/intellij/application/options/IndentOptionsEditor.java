// Stand-in for the IDE platform's IndentOptionsEditor: the indent part of a code style page (tab character, tab size, indent),
// shown from and written to the indent options.
package com.intellij.application.options;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class IndentOptionsEditor {
  private final JPanel myPanel = new JPanel();
  protected JCheckBox myCbUseTab;
  protected JTextField myTabSizeField;
  protected JTextField myIndentField;

  protected void addComponents() {
    add(myCbUseTab = new JCheckBox("Use tab character"));
    add(new JLabel("Tab size:"));
    add(myTabSizeField = new JTextField(4));
    add(new JLabel("Indent:"));
    add(myIndentField = new JTextField(4));
  }

  protected void add(JComponent component) {
    myPanel.add(component);
  }

  public JComponent createPanel() {
    addComponents();
    return myPanel;
  }

  public boolean isModified(CodeStyleSettings settings, CommonCodeStyleSettings.IndentOptions options) {
    return myCbUseTab.isSelected() != options.USE_TAB_CHARACTER || !myTabSizeField.getText().trim().equals(String.valueOf(options.TAB_SIZE)) ||
           !myIndentField.getText().trim().equals(String.valueOf(options.INDENT_SIZE));
  }

  public void apply(CodeStyleSettings settings, CommonCodeStyleSettings.IndentOptions options) {
    options.USE_TAB_CHARACTER = myCbUseTab.isSelected();
    // A field that is not a number makes parseInt throw here; the platform's editor does not throw
    // on such input.
    options.TAB_SIZE = Integer.parseInt(myTabSizeField.getText().trim());
    options.INDENT_SIZE = Integer.parseInt(myIndentField.getText().trim());
  }

  public void reset(CodeStyleSettings settings, CommonCodeStyleSettings.IndentOptions options) {
    myCbUseTab.setSelected(options.USE_TAB_CHARACTER);
    myTabSizeField.setText(String.valueOf(options.TAB_SIZE));
    myIndentField.setText(String.valueOf(options.INDENT_SIZE));
  }
}
