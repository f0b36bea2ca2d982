// Stand-in for the IDE platform's JBLabel: a plain Swing label.
package com.intellij.ui.components;

import javax.swing.JLabel;

public class JBLabel extends JLabel {
  public JBLabel() {
  }

  public JBLabel(String text) {
    super(text);
  }

  public void setHtmlText(String text) {
    setText(text == null ? null : "<html>" + text + "</html>");
  }

  public void setComponentStyle(com.intellij.util.ui.UIUtil.ComponentStyle componentStyle) {
  }
}
