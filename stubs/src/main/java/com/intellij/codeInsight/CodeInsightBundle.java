// Stand-in for the IDE platform's CodeInsightBundle: the platform's message texts it is asked for (read from messages/CodeInsightBundle.properties).
package com.intellij.codeInsight;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class CodeInsightBundle {
  private CodeInsightBundle() {
  }

  public static String message(String key, Object... params) {
    try {
      return MessageFormat.format(ResourceBundle.getBundle("messages.CodeInsightBundle").getString(key), params);
    }
    catch (MissingResourceException e) {
      return key;
    }
  }
}
