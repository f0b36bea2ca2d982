// Stand-in for the IDE platform's CommonQuickFixBundle: the platform's message texts it is asked for (read from messages/CommonQuickFixBundle.properties).
package com.intellij.codeInspection;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class CommonQuickFixBundle {
  private CommonQuickFixBundle() {
  }

  public static String message(String key, Object... params) {
    try {
      return MessageFormat.format(ResourceBundle.getBundle("messages.CommonQuickFixBundle").getString(key), params);
    }
    catch (MissingResourceException e) {
      return key;
    }
  }
}
