/*
 * Parses an expected-exception-code tag body as a constant reference when possible, and otherwise
 * falls back to the superclass contents parsing. tryParseConstantReference opens a marker and
 * reads an optional namespace prefix. It then needs an identifier, optionally followed by a static
 * separator and a second identifier. On success the marker becomes phpDocRef; on failure it is
 * rolled back, so a failed attempt consumes no tokens.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

import com.intellij.lang.PsiBuilder;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.Namespace;

public final class PhpExpectedExceptionCodeTagParser extends PhpDocTagParser {
  @Override
  public boolean parseContents(PhpPsiBuilder builder) {
    if (tryParseConstantReference(builder)) {
      return true;
    }
    return super.parseContents(builder);
  }

  private static boolean tryParseConstantReference(PhpPsiBuilder builder) {
    final PsiBuilder.Marker mark = builder.mark();
    Namespace.parseReference(builder);

    if (!builder.compareAndEat(DOC_IDENTIFIER)) {
      mark.rollbackTo();
      return false;
    }

    if (!builder.compareAndEat(DOC_STATIC)) {
      mark.done(phpDocRef);
      return true;
    }

    // A static separator with no identifier after it rejects the whole reference rather than
    // keeping the first identifier.
    if (!builder.compareAndEat(DOC_IDENTIFIER)) {
      mark.rollbackTo();
      return false;
    }

    mark.done(phpDocRef);
    return true;
  }
}
