// Stand-in for the IDE platform's TestRunnerBundle: the platform's message texts it is asked for (read from messages/TestRunnerBundle.properties).
package com.intellij.execution.testframework;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class TestRunnerBundle {
  private TestRunnerBundle() {
  }

  public static String message(String key, Object... params) {
    try {
      return MessageFormat.format(ResourceBundle.getBundle("messages.TestRunnerBundle").getString(key), params);
    }
    catch (MissingResourceException e) {
      return key;
    }
  }
}
