// Stand-in for the IDE platform's XmlPsiBundle: the XML parser's messages (the few that callers compare with).
package com.intellij.xml.psi;

import org.jetbrains.annotations.NotNull;

import java.text.MessageFormat;
import java.util.Map;

public final class XmlPsiBundle {
  private static final Map<String, String> MESSAGES = Map.of(
    "xml.parsing.closing.tag.matches.nothing", "Closing tag matches nothing");

  private XmlPsiBundle() {
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    String pattern = MESSAGES.get(key);
    return pattern == null ? key : MessageFormat.format(pattern, params);
  }
}
