// Stand-in for the IDE platform's ExpandableTextField: a one-line field whose text can be opened
// as a list of lines (kept as a plain text field here).
package com.intellij.ui.components.fields;

import javax.swing.JTextField;
import java.util.List;
import java.util.function.Function;

public class ExpandableTextField extends JTextField {
  public ExpandableTextField(Function<? super String, ? extends List<String>> parser, Function<? super List<String>, String> joiner) {
  }
}
