/*
 * Parses the body of a PHPDoc tag as a comma-separated list of references, each wrapped in a
 * phpDocRef marker. parseRef loops while the current token can start a reference and lets
 * Namespace.parseReference consume its head. It then swallows further name, paren, dot, namespace
 * and path tokens until one is followed by whitespace. A comma starts the next reference, and any
 * other token ends parsing.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.Namespace;

import org.jetbrains.annotations.NotNull;

public class PhpDocSeeTagParser extends PhpDocTagParser {

  private static final @NotNull TokenSet ALLOWED_REF_IDENTIFIER_TOKENS =
    TokenSet.create(DOC_IDENTIFIER, DOC_STATIC, DOC_DOT, DOC_VARIABLE, DOC_RPAREN, DOC_LPAREN, DOC_NAMESPACE);

  @Override
  public boolean parseContents(PhpPsiBuilder builder) {
    parseRef(builder);
    return true;
  }

  private void parseRef(PhpPsiBuilder builder) {
    while ((builder.compare(DOC_IDENTIFIER)
            || builder.compare(DOC_VARIABLE)
            || isAllowedInPath(builder)
            || builder.compare(DOC_NAMESPACE)) && !builder.eof()) {
      PsiBuilder.Marker ref = builder.mark();
      Namespace.parseReference(builder);
      while (isAllowedRefIdentifierTokens(builder)) {
        // The current token is consumed before breaking, so the ref ends right before the
        // whitespace and the text after it stays outside the marker.
        if (builder.rawLookup(1) == DOC_WHITESPACE) {
          builder.advanceLexer();
          break;
        }
        builder.advanceLexer();
      }
      ref.done(phpDocRef);

      if (!builder.compareAndEat(DOC_COMMA)) {
        return;
      }
    }
  }

  protected boolean isAllowedRefIdentifierTokens(@NotNull PhpPsiBuilder builder) {
    if (builder.compare(ALLOWED_REF_IDENTIFIER_TOKENS)) return true;
    //for docRef that looks like a text
    return isAllowedInPath(builder);
  }


  private static boolean isAllowedInPath(@NotNull PhpPsiBuilder builder) {
    // Only DOC_TEXT tokens can be path pieces: for example "../../" and "/./" pass the pattern
    // below, while "../a" does not.
    if (!builder.compare(DOC_TEXT)) return false;

    String text = builder.getTokenText();
    if (text == null) return false;

    //single path separator or dot
    if ("/".equals(text) || ".".equals(text)) return true;

    //relative path prefixes such as ../ or ./
    return text.matches("^(/?\\.\\.?/)+$");
  }
}
