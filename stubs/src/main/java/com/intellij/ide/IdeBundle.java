// Stand-in for the IDE platform's IdeBundle: the platform's message texts it is asked for (read from messages/IdeBundle.properties).
package com.intellij.ide;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class IdeBundle {
  private IdeBundle() {
  }

  public static String message(String key, Object... params) {
    try {
      return MessageFormat.format(ResourceBundle.getBundle("messages.IdeBundle").getString(key), params);
    }
    catch (MissingResourceException e) {
      return key;
    }
  }
}
