// Stand-in for the IDE platform's UIBundle: the platform's UI texts (here: the few keys callers ask for, else the key).
package com.intellij.ui;

import java.text.MessageFormat;
import java.util.Map;

public final class UIBundle {
  private static final Map<String, String> MESSAGES = Map.of("label.project.wizard.new.project.git.checkbox", "Create Git repository");

  private UIBundle() {
  }

  public static String message(String key, Object... params) {
    return MessageFormat.format(MESSAGES.getOrDefault(key, key), params);
  }
}
