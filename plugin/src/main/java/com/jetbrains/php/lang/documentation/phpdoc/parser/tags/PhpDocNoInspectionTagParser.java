package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

import com.intellij.lang.PsiBuilder;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

public final class PhpDocNoInspectionTagParser extends PhpDocParamTagParser {
  @Override
  public boolean parseContents(PhpPsiBuilder builder) {
    parseInspectionReference(builder);
    return true;
  }

  private static void parseInspectionReference(PhpPsiBuilder builder) {
    // Stops at the first token that is not DOC_IDENTIFIER; a trailing comma is consumed and then
    // ends the loop.
    do {
      if (!builder.compare(DOC_IDENTIFIER)) {
        return;
      }

      PsiBuilder.Marker ref = builder.mark();
      builder.advanceLexer();
      ref.done(phpDocRef);
    }
    while (builder.compareAndEat(DOC_COMMA));
  }
}
