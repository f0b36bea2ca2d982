// Stand-in for the IDE platform's SeparatorFactory: a titled separator line for dialogs (a plain label here).
package com.intellij.ui;

import javax.swing.JComponent;
import javax.swing.JLabel;

public final class SeparatorFactory {
  public static JComponent createSeparator(String text, JComponent labelFor) {
    JLabel label = new JLabel(text);
    label.setLabelFor(labelFor);
    return label;
  }
}
