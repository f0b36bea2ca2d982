// Stand-in for the IDE platform's JBLabel: a plain Swing label.
package com.intellij.ui.components;

import javax.swing.JLabel;

public class JBLabel extends JLabel {
  public JBLabel() {
  }

  public JBLabel(String text) {
    super(text);
  }

  public JBLabel(javax.swing.Icon icon) {
    super(icon);
  }

  /** A label in the given text size (all sizes look the same here). */
  public JBLabel(String text, com.intellij.util.ui.UIUtil.ComponentStyle componentStyle) {
    super(text);
  }

  public void setHtmlText(String text) {
    setText(text == null ? null : "<html>" + text + "</html>");
  }

  private javax.swing.JComponent myAnchor;

  /** Takes the anchor's preferred width so labels of a form line up. */
  public void setAnchor(javax.swing.JComponent anchor) {
    myAnchor = anchor;
  }

  public javax.swing.JComponent getAnchor() {
    return myAnchor;
  }

  @Override
  public java.awt.Dimension getPreferredSize() {
    java.awt.Dimension size = super.getPreferredSize();
    return myAnchor == null || myAnchor == this ? size : new java.awt.Dimension(myAnchor.getPreferredSize().width, size.height);
  }

  /** Dims or keeps the text colour; the stand-in keeps the look. */
  public void setFontColor(com.intellij.util.ui.UIUtil.FontColor color) {
  }

  public void setComponentStyle(com.intellij.util.ui.UIUtil.ComponentStyle style) {
  }
}
