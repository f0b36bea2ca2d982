/*
 * Shows one HTML-enabled label with an icon, leaving a five-pixel gap below it.
 */
package com.jetbrains.php.ui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;

public class PhpSimpleInfoLabelPanel extends PhpInfoLabelPanel {

  protected PhpSimpleInfoLabelPanel(@NotNull String title, @NotNull Icon icon) {
    super(new BorderLayout());
    // Added without a constraint, the label lands in the BorderLayout center.
    add(createInfoComponent(title, icon));
  }

  @NotNull
  public JComponent createInfoComponent(@NotNull String title, @NotNull Icon icon) {
    final JLabel label = new JLabel("<html>" + title);
    label.setIcon(icon);
    label.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
    return label;
  }
}
