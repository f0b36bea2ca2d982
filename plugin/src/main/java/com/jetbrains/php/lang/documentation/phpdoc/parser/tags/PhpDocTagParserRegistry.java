package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

import com.intellij.util.containers.HashMap;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Maps a doc tag name, such as the text of the current tag token, to the parser that handles it; a
 * null name sets the fallback parser.
 */
public class PhpDocTagParserRegistry {

  private static PhpDocTagParser defaultParser;
  private static final Map<String, PhpDocTagParser> parsers = new HashMap<>();

  private PhpDocTagParserRegistry() {
  }

  public static synchronized void register(@Nullable String name, PhpDocTagParser parser) {
    if (name == null) {
      defaultParser = parser;
    }
    else {
      parsers.put(name, parser);
    }
  }

  public static void parse(PhpPsiBuilder builder) {
    parse(builder, false);
  }

  /**
   * @param inner true for a tag inside another tag's value, such as "{@link Foo}": its own value
   *              is parsed too, up to the closing brace
   */
  public static void parse(PhpPsiBuilder builder, boolean inner) {
    // The lookup key is the exact token text, so a tag with no registered parser goes to the
    // default parser, which must be registered before any parse.
    PhpDocTagParser tagParser = parsers.get(builder.getTokenText());
    if (tagParser != null) {
      tagParser.parse(builder, inner, inner);
    }
    else {
      defaultParser.parse(builder, inner, inner);
    }
  }
}
