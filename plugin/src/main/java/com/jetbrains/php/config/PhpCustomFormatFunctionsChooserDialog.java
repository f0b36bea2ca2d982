/*
 * Shows a two-row form with a name field and an index spinner; when editing, the constructor joins
 * the namespace, class and name of an existing function back into one string. getSelected hands
 * the field text and spinner value to parse, which splits the string into namespace, optional
 * class and function name.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.*;
import java.awt.*;

/**
 * Asks for one custom format function: its fully qualified name (a function such as {@code \ns\fmt} or a method
 * such as {@code \ns\Logger::log}) and the index of its format parameter.
 */
public class PhpCustomFormatFunctionsChooserDialog extends DialogWrapper {
  private final JTextField myNameField = new JTextField(30);
  private final JSpinner myIndexSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));

  public PhpCustomFormatFunctionsChooserDialog(@NotNull Project project, @NotNull String title) {
    this(project, title, null);
  }

  public PhpCustomFormatFunctionsChooserDialog(@NotNull Project project, @NotNull String title,
                                               @Nullable PhpCustomFormatFunction initial) {
    super(project);
    setTitle(title);
    if (initial != null) {
      // The separator is added only where missing, so namespace \ns, class Logger and name log
      // give \ns\Logger::log, and namespace \ gives \Logger::log with no doubled backslash.
      String namespace = initial.getNamespaceName().endsWith("\\") ? initial.getNamespaceName() : initial.getNamespaceName() + "\\";
      String owner = initial.getClassName() != null ? initial.getClassName() + "::" : "";
      myNameField.setText(namespace + owner + initial.getFunctionName());
      myIndexSpinner.setValue(initial.getFormatParameterIndex());
    }
    // DialogWrapper builds its window, including createCenterPanel, when init is called from the
    // constructor.
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel(new GridLayout(2, 2));
    panel.add(new JLabel("Function or method:"));
    panel.add(myNameField);
    panel.add(new JLabel("Format parameter index:"));
    panel.add(myIndexSpinner);
    return panel;
  }

  /** The function entered, or null where no name was given. */
  public @Nullable PhpCustomFormatFunction getSelected() {
    return parse(myNameField.getText(), (Integer)myIndexSpinner.getValue());
  }

  /**
   * Tracing "\ns\Logger::log": "::" sits after Logger, so qualified is \ns\Logger and the function
   * is log; its last backslash splits namespace \ns\ from class Logger. Plain "fmt" becomes \fmt,
   * with namespace \ and no class.
   */
  static @Nullable PhpCustomFormatFunction parse(@NotNull String text, int formatParameterIndex) {
    String fqn = text.trim();
    if (fqn.isEmpty()) return null;
    // The leading backslash makes lastSlash at least 0, so the namespace is never shorter than \.
    if (!fqn.startsWith("\\")) fqn = "\\" + fqn;
    String className = null;
    int member = fqn.indexOf("::");
    String qualified = member >= 0 ? fqn.substring(0, member) : fqn;
    String functionName = member >= 0 ? fqn.substring(member + 2) : null;
    int lastSlash = qualified.lastIndexOf('\\');
    String namespace = qualified.substring(0, lastSlash + 1);
    String name = qualified.substring(lastSlash + 1);
    if (functionName == null) {
      functionName = name;
    }
    else {
      className = name;
    }
    // Rejects input such as "\ns\" or "\ns\Logger::", whose function part is empty.
    if (functionName.isEmpty()) return null;
    return new PhpCustomFormatFunction(namespace, className, functionName, formatParameterIndex);
  }
}
