// Stand-in for the IDE platform's DiagramBundle: the diagram feature's message texts (read from messages/DiagramBundle.properties).
package com.intellij.uml.utils;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class DiagramBundle {
  private DiagramBundle() {
  }

  public static String message(String key, Object... params) {
    try {
      return MessageFormat.format(ResourceBundle.getBundle("messages.DiagramBundle").getString(key), params);
    }
    catch (MissingResourceException e) {
      return key;
    }
  }
}
