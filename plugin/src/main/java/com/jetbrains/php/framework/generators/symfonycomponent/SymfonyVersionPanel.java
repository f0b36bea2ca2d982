/*
 * Builds a row with a version label on the left and a drop-down of Symfony versions filling the
 * rest; callers place getMainPanel in their own layout and read getVersion.
 */
package com.jetbrains.php.framework.generators.symfonycomponent;

import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.components.JBLabel;
import com.jetbrains.php.FrameworkBundle;
import com.jetbrains.php.framework.generators.symfony.SymfonyVersion;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * A labelled choice of Symfony version, offering the given versions in their order; the first is
 * chosen at the start.
 */
public class SymfonyVersionPanel {
  private final JPanel myMainPanel = new JPanel(new BorderLayout(5, 0));
  private final ComboBox<SymfonyVersion> myVersionComboBox;

  public SymfonyVersionPanel(@NotNull List<SymfonyVersion> versions) {
    // The list is copied into an array for the model, so later changes to the list do not reach
    // the drop-down.
    myVersionComboBox = new ComboBox<>(new DefaultComboBoxModel<>(versions.toArray(new SymfonyVersion[0])));
    final JBLabel label = new JBLabel(FrameworkBundle.message("framework.symfony.version.panel.version"));
    // Ties the label to the drop-down for mnemonics and screen readers.
    label.setLabelFor(myVersionComboBox);
    myMainPanel.add(label, BorderLayout.WEST);
    myMainPanel.add(myVersionComboBox, BorderLayout.CENTER);
  }

  public JPanel getMainPanel() {
    return myMainPanel;
  }

  public SymfonyVersion getVersion() {
    // Null when the version list given was empty.
    return (SymfonyVersion)myVersionComboBox.getSelectedItem();
  }
}
