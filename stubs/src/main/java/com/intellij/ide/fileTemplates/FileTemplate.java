// Stand-in for the IDE platform's FileTemplate: the text a new file starts from.
package com.intellij.ide.fileTemplates;

import java.io.IOException;
import java.util.Properties;

public interface FileTemplate {
  String getName();

  String getText();

  /**
   * The text with each ${NAME} replaced by the property of that name, where one is given, and the
   * template language's #if (COND) / #elseif (COND) / #else / #end kept or dropped by its condition:
   * ${NAME} alone holds when the property is set and not empty, ${NAME} == "v" and != "v" compare it,
   * a leading ! negates. A directive alone on its line takes the line with it.
   */
  default String getText(Properties attributes) throws IOException {
    String text = getText();
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("#(if|elseif)\\s*\\((.*?)\\)|#(else|end)\\b").matcher(text);
    StringBuilder out = new StringBuilder();
    java.util.Deque<boolean[]> open = new java.util.ArrayDeque<>(); // {parent shows, this branch shows, a branch was taken}
    boolean shows = true;
    int from = 0;
    while (m.find()) {
      int start = m.start(), end = m.end();
      int lineStart = text.lastIndexOf('\n', start - 1) + 1, lineEnd = text.indexOf('\n', end);
      if (lineEnd < 0) lineEnd = text.length();
      if (text.substring(lineStart, start).isBlank() && text.substring(end, lineEnd).isBlank()) {
        start = lineStart;
        end = Math.min(lineEnd + 1, text.length());
      }
      if (shows) out.append(text, from, start);
      from = end;
      String directive = m.group(1) != null ? m.group(1) : m.group(3);
      if (directive.equals("if")) {
        boolean holds = shows && templateConditionHolds(m.group(2), attributes);
        open.push(new boolean[]{shows, holds, holds});
      }
      else if (!open.isEmpty()) {
        boolean[] top = open.peek();
        if (directive.equals("end")) open.pop();
        else {
          top[1] = top[0] && !top[2] && (directive.equals("else") || templateConditionHolds(m.group(2), attributes));
          top[2] |= top[1];
        }
      }
      shows = open.isEmpty() || open.peek()[1];
    }
    if (shows) out.append(text.substring(from));
    text = out.toString();
    for (String name : attributes.stringPropertyNames()) {
      text = text.replace("${" + name + "}", attributes.getProperty(name));
    }
    return text;
  }

  private static boolean templateConditionHolds(String condition, Properties attributes) {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\s*(!?)\\s*\\$\\{?(\\w+)\\}?\\s*(?:(==|!=)\\s*\"([^\"]*)\"\\s*)?")
      .matcher(condition);
    if (!m.matches()) return false;
    String value = attributes.getProperty(m.group(2));
    boolean holds = m.group(3) == null ? value != null && !value.isEmpty()
                                       : m.group(3).equals("==") == m.group(4).equals(value);
    return holds != m.group(1).equals("!");
  }

  default String getExtension() {
    return "";
  }

  default boolean isLiveTemplateEnabled() {
    return false;
  }

  default void setLiveTemplateEnabled(boolean value) {
  }

  default boolean isReformatCode() {
    return true;
  }
}
