package com.jetbrains.php.lang.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;

import org.jetbrains.annotations.NotNull;

/**
 * Parses a code fragment that must hold exactly one expression; any further tokens are reported,
 * not parsed.
 */
public class PhpExpressionCodeFragmentParser implements PsiParser {

  @NotNull
  public ASTNode parse(IElementType root, PsiBuilder builder) {
    PhpPsiBuilder psiBuilder = new PhpPsiBuilder(builder);
    PsiBuilder.Marker rootMarker = psiBuilder.mark();
    boolean expressionFound = false;
    // Each pass that parses no expression advances one token, so the loop ends even when nothing parses.
    while (!psiBuilder.eof()) {
      // After the single expression, every remaining token gets its own "Expected: expression"
      // error.
      if (expressionFound) {
        builder.error("Expected: expression");
      }
      else {
        PsiBuilder.Marker marker = psiBuilder.mark();
        IElementType expressionType = Expression.parse(psiBuilder);
        if (expressionType != PhpElementTypes.EMPTY_INPUT) {
          marker.done(expressionType);
          expressionFound = true;
          continue;
        } else {
          // Nothing parsed here, so the marker is dropped and the current token is reported as
          // unexpected.
          marker.drop();
          builder.error(PhpParserErrors.unexpected(builder.getTokenType()));
        }
      }
      // Skips one token after each step that parses no expression; the token following a parsed
      // expression is left for the next pass to report.
      builder.advanceLexer();
    }
    rootMarker.done(root);
    return psiBuilder.getTreeBuilt();
  }
}
