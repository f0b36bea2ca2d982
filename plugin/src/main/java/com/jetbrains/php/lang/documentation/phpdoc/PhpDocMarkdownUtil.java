package com.jetbrains.php.lang.documentation.phpdoc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Turns the Markdown that doc comment descriptions may use into the HTML the documentation popup
 * shows. The text may already hold HTML, so no pattern reaches across a tag bracket.
 */
public final class PhpDocMarkdownUtil {
  private static final Pattern CODE = Pattern.compile("`([^`<>]+)`");
  private static final Pattern BOLD = Pattern.compile("(?<![\\w*])\\*\\*([^*\\s<>][^*<>]*)(?<!\\s)\\*\\*(?![\\w*])|(?<!\\w)__([^_\\s<>][^_<>]*)(?<!\\s)__(?!\\w)");
  private static final Pattern ITALIC = Pattern.compile("(?<![\\w*])\\*([^*\\s<>][^*<>]*)\\*(?![\\w*])|(?<!\\w)_([^_\\s<>][^_<>]*)_(?!\\w)");
  private static final Pattern LINK = Pattern.compile("\\[([^\\]<>]+)]\\(([^)\\s<>]+)\\)");

  private PhpDocMarkdownUtil() {
  }

  public static @NotNull String markdown2Html(@NotNull String text) {
    String result = CODE.matcher(text).replaceAll("<code>$1</code>");
    result = LINK.matcher(result).replaceAll("<a href=\"$2\">$1</a>");
    result = BOLD.matcher(result).replaceAll(m -> Matcher.quoteReplacement("<b>" + (m.group(1) != null ? m.group(1) : m.group(2)) + "</b>"));
    return ITALIC.matcher(result).replaceAll(m -> Matcher.quoteReplacement("<i>" + (m.group(1) != null ? m.group(1) : m.group(2)) + "</i>"));
  }
}
