// Stand-in for the IDE platform's ApplicationBundle: the platform's own settings messages (the few keys callers ask for).
package com.intellij.openapi.application;

import java.text.MessageFormat;
import java.util.Map;

public final class ApplicationBundle {
  private static final Map<String, String> MESSAGES = Map.of(
    "wrapping.brace.placement.end.of.line", "End of line",
    "wrapping.brace.placement.next.line", "Next line");

  private ApplicationBundle() {
  }

  public static String message(String key, Object... params) {
    String text = MESSAGES.get(key);
    return text == null ? key : MessageFormat.format(text, params);
  }
}
