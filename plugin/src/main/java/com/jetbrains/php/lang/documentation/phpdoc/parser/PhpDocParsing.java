package com.jetbrains.php.lang.documentation.phpdoc.parser;

import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocTagParserRegistry;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

/**
 * Walks the tokens of one doc comment. The free text stays as plain tokens under the comment; each
 * tag, from its name to the end of its value, is parsed by the tag parser registered for its name.
 */
public final class PhpDocParsing {
  private PhpDocParsing() {
  }

  public static void parse(PhpPsiBuilder builder) {
    while (!builder.eof()) {
      if (builder.compare(PhpDocElementTypes.DOC_TAG_NAME)) {
        PhpDocTagParserRegistry.parse(builder);
      }
      else {
        builder.advanceLexer();
      }
    }
  }
}
