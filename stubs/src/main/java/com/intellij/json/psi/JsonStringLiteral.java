// Stand-in for the IDE platform's JsonStringLiteral: a quoted JSON string.
package com.intellij.json.psi;

public interface JsonStringLiteral extends JsonValue {
  /** The string's content without the quotes, with backslash escapes undone. */
  default String getValue() {
    String text = JsonPsiUtil.stripQuotes(getText());
    StringBuilder out = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c != '\\' || i + 1 == text.length()) {
        out.append(c);
        continue;
      }
      char e = text.charAt(++i);
      switch (e) {
        case 'n' -> out.append('\n');
        case 't' -> out.append('\t');
        case 'r' -> out.append('\r');
        case 'b' -> out.append('\b');
        case 'f' -> out.append('\f');
        case 'u' -> {
          if (i + 4 < text.length()) {
            out.append((char)Integer.parseInt(text.substring(i + 1, i + 5), 16));
            i += 4;
          }
          else {
            out.append(e);
          }
        }
        default -> out.append(e);
      }
    }
    return out.toString();
  }
}
