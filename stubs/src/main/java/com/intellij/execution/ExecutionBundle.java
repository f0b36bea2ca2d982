// Stand-in for the IDE platform's ExecutionBundle: the platform's message texts it is asked for (read from messages/ExecutionBundle.properties).
package com.intellij.execution;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class ExecutionBundle {
  private ExecutionBundle() {
  }

  public static String message(String key, Object... params) {
    try {
      return MessageFormat.format(ResourceBundle.getBundle("messages.ExecutionBundle").getString(key), params);
    }
    catch (MissingResourceException e) {
      return key;
    }
  }
}
