package com.intellij.docker.compose.configuration.beans;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the block YAML that compose files are written in: mappings, lists ("- item"), plain and
 * quoted values, "[a, b]" lists and comments. Anchors, tags and multi-line strings are not read.
 */
final class ComposeYamlReader {
  private record Line(int indent, String text, int number) {
  }

  private final List<Line> myLines = new ArrayList<>();
  private final boolean myLenient;
  private int myPos;

  private ComposeYamlReader(@NotNull String text, boolean lenient) {
    myLenient = lenient;
    String[] lines = text.split("\r?\n");
    for (int i = 0; i < lines.length; i++) {
      String line = stripComment(lines[i]);
      if (line.isBlank() || line.equals("---")) continue;
      int indent = 0;
      while (line.charAt(indent) == ' ') indent++;
      myLines.add(new Line(indent, line.trim(), i + 1));
    }
  }

  /**
   * The top-level mapping; an empty text gives an empty mapping.
   */
  static @NotNull Map<String, Object> read(@NotNull String text, boolean lenient) throws IOException {
    ComposeYamlReader reader = new ComposeYamlReader(text, lenient);
    if (reader.myLines.isEmpty()) return new LinkedHashMap<>();
    Object result = reader.readNode(reader.myLines.get(0).indent());
    if (!(result instanceof Map)) throw new IOException("A compose file must be a mapping");
    @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>)result;
    return map;
  }

  private static String stripComment(String line) {
    char quote = 0;
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (quote != 0) {
        if (c == quote) quote = 0;
      }
      else if (c == '\'' || c == '"') {
        quote = c;
      }
      else if (c == '#' && (i == 0 || line.charAt(i - 1) == ' ')) {
        return line.substring(0, i);
      }
    }
    return line;
  }

  private Object readNode(int indent) throws IOException {
    Line first = myLines.get(myPos);
    return first.text().equals("-") || first.text().startsWith("- ") ? readList(indent) : readMap(indent);
  }

  private List<Object> readList(int indent) throws IOException {
    List<Object> result = new ArrayList<>();
    while (myPos < myLines.size() && myLines.get(myPos).indent() == indent && isListItem(myLines.get(myPos).text())) {
      Line line = myLines.get(myPos);
      String rest = line.text().substring(1).trim();
      if (rest.isEmpty()) {
        myPos++;
        result.add(myPos < myLines.size() && myLines.get(myPos).indent() > indent ? readNode(myLines.get(myPos).indent()) : null);
      }
      else if (keyEnd(rest) > 0) {
        // "- key: value" opens a mapping whose keys line up with "key"
        int itemIndent = indent + line.text().indexOf(rest);
        myLines.set(myPos, new Line(itemIndent, rest, line.number()));
        result.add(readMap(itemIndent));
      }
      else {
        myPos++;
        result.add(scalar(rest));
      }
    }
    return result;
  }

  private static boolean isListItem(String text) {
    return text.equals("-") || text.startsWith("- ");
  }

  private Map<String, Object> readMap(int indent) throws IOException {
    Map<String, Object> result = new LinkedHashMap<>();
    while (myPos < myLines.size() && myLines.get(myPos).indent() == indent && !isListItem(myLines.get(myPos).text())) {
      Line line = myLines.get(myPos++);
      int end = keyEnd(line.text());
      if (end < 0) {
        if (myLenient) continue;
        throw new IOException("Line " + line.number() + ": expected \"key: value\"");
      }
      String key = unquote(line.text().substring(0, end).trim());
      String value = line.text().substring(end + 1).trim();
      if (!value.isEmpty()) {
        result.put(key, scalar(value));
      }
      else if (myPos < myLines.size() && (myLines.get(myPos).indent() > indent ||
                                          myLines.get(myPos).indent() == indent && isListItem(myLines.get(myPos).text()))) {
        result.put(key, readNode(myLines.get(myPos).indent()));
      }
      else {
        result.put(key, null);
      }
    }
    if (myPos < myLines.size() && myLines.get(myPos).indent() > indent && !myLenient) {
      throw new IOException("Line " + myLines.get(myPos).number() + ": unexpected indentation");
    }
    return result;
  }

  /**
   * Where the key of a "key: value" or "key:" line ends, outside quotes; -1 when there is none.
   */
  private static int keyEnd(String text) {
    char quote = 0;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (quote != 0) {
        if (c == quote) quote = 0;
      }
      else if ((c == '\'' || c == '"') && i == 0) {
        quote = c;
      }
      else if (c == ':' && (i + 1 == text.length() || text.charAt(i + 1) == ' ')) {
        return i;
      }
    }
    return -1;
  }

  private static @Nullable Object scalar(@NotNull String text) {
    if (text.startsWith("[") && text.endsWith("]")) {
      List<Object> result = new ArrayList<>();
      String inner = text.substring(1, text.length() - 1).trim();
      if (!inner.isEmpty()) {
        for (String item : inner.split(",")) result.add(scalar(item.trim()));
      }
      return result;
    }
    if (text.equals("~") || text.equals("null")) return null;
    return unquote(text);
  }

  private static @NotNull String unquote(@NotNull String text) {
    if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
      return text.substring(1, text.length() - 1).replace("''", "'");
    }
    if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
      return text.substring(1, text.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
    }
    return text;
  }
}
