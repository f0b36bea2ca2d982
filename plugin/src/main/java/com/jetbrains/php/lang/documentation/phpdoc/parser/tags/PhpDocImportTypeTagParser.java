package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

import com.jetbrains.php.lang.parser.PhpPsiBuilder;

/**
 * An import-type tag: the alias name, "from" and the class that declares it, then optionally
 * "as" and a local name, as in "@phpstan-import-type Foo from Bar as Baz".
 */
public class PhpDocImportTypeTagParser extends PhpDocTagParser {
  @Override
  public boolean parseContents(PhpPsiBuilder builder) {
    if (!builder.compareAndEat(DOC_IDENTIFIER)) {
      return false;
    }
    if (!eatWord(builder, "from") || !parseTypes(builder)) {
      return false;
    }
    if (eatWord(builder, "as")) {
      builder.compareAndEat(DOC_IDENTIFIER);
    }
    return true;
  }

  private static boolean eatWord(PhpPsiBuilder builder, String word) {
    if ((builder.compare(DOC_IDENTIFIER) || builder.compare(DOC_TEXT)) && word.equals(builder.getTokenText())) {
      builder.advanceLexer();
      return true;
    }
    return false;
  }
}
