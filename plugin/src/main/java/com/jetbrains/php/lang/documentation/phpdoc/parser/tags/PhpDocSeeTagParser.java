/*
 * Parses the body of a see tag into comma-separated phpDocRef nodes. Each reference starts with a
 * namespace reference and then extends over allowed identifier, punctuation and path tokens until
 * whitespace follows. A leading "clone" or "shallowClone" word is eaten outside the reference
 * node, and parsing stops at the first reference not followed by a comma.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.Namespace;

import org.jetbrains.annotations.NotNull;

public class PhpDocSeeTagParser extends PhpDocTagParser {

  /**
   * Tokens that may continue a reference after Namespace.parseReference, such as dots,
   * parentheses, variables and namespace separators.
   */
  @NotNull
  private static final TokenSet ALLOWED_REF_IDENTIFIER_TOKENS = TokenSet.create(
    DOC_IDENTIFIER,
    DOC_STATIC,
    DOC_DOT,
    DOC_VARIABLE,
    DOC_RPAREN,
    DOC_LPAREN,
    DOC_NAMESPACE
  );

  @Override
  public boolean parseContents(PhpPsiBuilder builder) {
    parseRef(builder);

    return true;
  }

  private void parseRef(PhpPsiBuilder builder) {
    while ((builder.compare(DOC_IDENTIFIER) ||
           builder.compare(DOC_VARIABLE) ||
           isAllowedInPath(builder) ||
           builder.compare(DOC_NAMESPACE)) && !builder.eof()) {
      // Consumes the word before the ref marker opens, so it is not part of the phpDocRef node.
      compareTextAndEat(builder, "clone", "shallowClone");

      PsiBuilder.Marker ref = builder.mark();
      Namespace.parseReference(builder);
      while (isAllowedRefIdentifierTokens(builder)) {
        // the reference ends with a token that is followed by whitespace
        if (builder.rawLookup(1) == DOC_WHITESPACE) {
          builder.advanceLexer();
          break;
        }
        builder.advanceLexer();
      }
      ref.done(phpDocRef);

      // Without a comma after a reference, parsing of the tag ends.
      if (!builder.compareAndEat(DOC_COMMA)) {
        return;
      }
    }
  }

  private static void compareTextAndEat(PhpPsiBuilder builder, String @NotNull ... tokens) {
    if (!builder.compare(DOC_IDENTIFIER)) {
      return;
    }

    String text = builder.getTokenText();
    if (text == null) {
      return;
    }

    for (String token : tokens) {
      if (text.equals(token)) {
        builder.advanceLexer();
        return;
      }
    }
  }

  protected boolean isAllowedRefIdentifierTokens(@NotNull PhpPsiBuilder builder) {
    if (builder.compare(ALLOWED_REF_IDENTIFIER_TOKENS)) {
      return true;
    }
    return isAllowedInPath(builder);
  }

  /**
   * Accepts a text token that is "/", "." or a relative path prefix such as "./" or "../".
   */
  private static boolean isAllowedInPath(@NotNull PhpPsiBuilder builder) {
    if (!builder.compare(DOC_TEXT)) {
      return false;
    }
    String text = builder.getTokenText();
    if (text == null) {
      return false;
    }
    // Examples: "../", "./../" and "/../" match; "..x" and "../a" do not, because the whole text
    // must consist of "./" or "../" segments.
    return "/".equals(text) || ".".equals(text) || text.matches("^(/?\\.\\.?/)+$");
  }
}
