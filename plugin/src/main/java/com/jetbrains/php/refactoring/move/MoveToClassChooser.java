package com.jetbrains.php.refactoring.move;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

/**
 * The labelled field where the user types the fully qualified name of the target class of a move;
 * the dialog resolves the typed text itself.
 */
public class MoveToClassChooser {
  private final String myLabelText;
  private final JTextField myClassField = new JTextField();

  public MoveToClassChooser(@NotNull Project project, @NotNull Disposable parent, Condition<PhpClass> classCondition, String labelText) {
    myLabelText = labelText;
  }

  @NotNull
  public JComponent createPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    JLabel label = new JLabel(myLabelText);
    label.setLabelFor(myClassField);
    panel.add(label, BorderLayout.NORTH);
    panel.add(myClassField, BorderLayout.CENTER);
    return panel;
  }

  @NotNull
  public JComponent getPreferredFocusedComponent() {
    return myClassField;
  }

  /** The class name as typed, without surrounding blanks. */
  @NotNull
  public String getClassText() {
    return myClassField.getText().trim();
  }
}
