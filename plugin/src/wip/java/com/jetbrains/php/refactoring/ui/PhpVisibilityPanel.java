package com.jetbrains.php.refactoring.ui;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

import javax.swing.*;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Visibility choice of a refactored member: "AS_IS" keeps the current one, or "public",
 * "protected" or "private".
 */
public class PhpVisibilityPanel extends JPanel {
  @NonNls public static final String AS_IS = "AS_IS";
  private final Map<String, JRadioButton> myButtons = new LinkedHashMap<>();

  public PhpVisibilityPanel() {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBorder(BorderFactory.createTitledBorder("Visibility"));
    ButtonGroup group = new ButtonGroup();
    addButton(group, AS_IS, "As is");
    addButton(group, "public", "Public");
    addButton(group, "protected", "Protected");
    addButton(group, "private", "Private");
  }

  private void addButton(ButtonGroup group, String visibility, String text) {
    JRadioButton button = new JRadioButton(text);
    group.add(button);
    add(button);
    myButtons.put(visibility, button);
  }

  /** The chosen visibility, or null when none is selected. */
  @Nullable
  public String getVisibility() {
    for (Map.Entry<String, JRadioButton> entry : myButtons.entrySet()) {
      if (entry.getValue().isSelected()) return entry.getKey();
    }
    return null;
  }

  public void setVisibility(String visibility) {
    JRadioButton button = myButtons.get(visibility);
    if (button != null) button.setSelected(true);
  }
}
