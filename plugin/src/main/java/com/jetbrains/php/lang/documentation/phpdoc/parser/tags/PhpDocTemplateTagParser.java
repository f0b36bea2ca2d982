package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

import com.intellij.lang.PsiBuilder;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

/**
 * A template tag: the template name, then optionally "of" or "as" and the types that bound it,
 * as in "@template T of Foo".
 */
public class PhpDocTemplateTagParser extends PhpDocTagParser {
  @Override
  public boolean parseContents(PhpPsiBuilder builder) {
    if (!builder.compare(DOC_IDENTIFIER)) {
      return false;
    }
    PsiBuilder.Marker template = builder.mark();
    builder.advanceLexer();
    template.done(phpDocTemplate);

    String word = builder.getTokenText();
    if ((builder.compare(DOC_IDENTIFIER) || builder.compare(DOC_TEXT)) && ("of".equals(word) || "as".equals(word))) {
      builder.advanceLexer();
      parseTypes(builder);
    }
    return true;
  }
}
