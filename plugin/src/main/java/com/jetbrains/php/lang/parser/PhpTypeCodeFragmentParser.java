/*
 * Parses a code fragment meant to hold one type, such as a return type, under the given root. The
 * first element comes from Function.parseReturnTypeElement, and every token after it, or any token
 * that cannot start one, is reported and skipped.
 */
package com.jetbrains.php.lang.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.parser.parsing.functions.Function;

import org.jetbrains.annotations.NotNull;

public class PhpTypeCodeFragmentParser implements PsiParser {
  @Override
  public @NotNull ASTNode parse(@NotNull IElementType rootMarker, @NotNull PsiBuilder builder) {
    PhpPsiBuilder psiBuilder = new PhpPsiBuilder(builder.getProject(), builder);
    PsiBuilder.Marker rootElemMarker = psiBuilder.mark();
    boolean expressionParsed = false;
    while (!psiBuilder.eof()) {
      if (expressionParsed) {
        builder.error("Expected: class reference");
      }
      else {
        PsiBuilder.Marker returnTypeMarker = psiBuilder.mark();
        IElementType returnTypeElement = Function.parseReturnTypeElement(psiBuilder);
        if (returnTypeElement != PhpElementTypes.EMPTY_INPUT) {
          returnTypeMarker.done(returnTypeElement);
          expressionParsed = true;
          // Skips the advance below, because the parsed type has already consumed its tokens.
          continue;
        }
        else {
          returnTypeMarker.drop();
          builder.error(PhpParserErrors.unexpected(builder.getTokenType()));
        }
      }
      // Advancing after an error guarantees progress, since the error path consumes nothing itself.
      builder.advanceLexer();
    }

    // Closed after the loop, so the root spans every token, the skipped ones included.
    rootElemMarker.done(rootMarker);

    return psiBuilder.getTreeBuilt();
  }
}
