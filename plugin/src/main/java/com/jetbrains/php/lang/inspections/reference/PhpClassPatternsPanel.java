package com.jetbrains.php.lang.inspections.reference;

import com.jetbrains.php.PhpBundle;
import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Edits the code patterns of the unused declaration inspection: one class FQN pattern a line, '*' for any characters. */
public class PhpClassPatternsPanel extends JPanel {
  private final JTextArea myTextArea;

  public PhpClassPatternsPanel(@NotNull List<String> patterns) {
    super(new BorderLayout());
    myTextArea = new JTextArea(String.join("\n", patterns), 10, 40);
    add(new JScrollPane(myTextArea), BorderLayout.CENTER);
  }

  public @NotNull List<String> getPatterns() {
    List<String> result = new ArrayList<>();
    for (String line : myTextArea.getText().split("\n")) {
      if (!line.isBlank()) result.add(line.trim());
    }
    return result;
  }

  /** The message for the first line that is no class name pattern; null when all are. */
  public @Nullable String getValidationError() {
    for (String pattern : getPatterns()) {
      if (!pattern.matches("[\\\\\\w*]+")) {
        return PhpBundle.message("dialog.message.invalid.class.pattern", pattern);
      }
    }
    return null;
  }
}
