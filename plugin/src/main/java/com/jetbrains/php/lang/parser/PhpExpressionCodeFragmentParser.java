/*
 * Parses a code fragment that is meant to hold exactly one PHP expression. The first expression is
 * parsed into its own node under a root marker. Every token after it, or any token where no
 * expression can start, is reported as an error and skipped. The finished tree is then returned.
 */
package com.jetbrains.php.lang.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;

import org.jetbrains.annotations.NotNull;

public class PhpExpressionCodeFragmentParser implements PsiParser {
  @Override
  @NotNull
  public ASTNode parse(final IElementType root, final PsiBuilder primaryBuilder) {
    // The wrapper is what Expression.parse needs, while errors and lexer advances go straight to
    // primaryBuilder; both act on the same token stream.
    PhpPsiBuilder builder = new PhpPsiBuilder(primaryBuilder.getProject(), primaryBuilder);

    PsiBuilder.Marker rootMarker = builder.mark();
    // Set once the single expression has been parsed; from then on every remaining token is an
    // error.
    boolean parsedExpression = false;
    while (!builder.eof()) {
      if (parsedExpression) {
        primaryBuilder.error("Expected: expression");
      } else {
        // Opened before parsing so that the node covers exactly the tokens Expression.parse
        // consumed.
        PsiBuilder.Marker mark = builder.mark();
        IElementType expressionType = Expression.parse(builder);
        if (expressionType != PhpElementTypes.EMPTY_INPUT) {
          mark.done(expressionType);
          parsedExpression = true;
          // The token after the expression is left for the next pass to report.
          continue;
        } else {
          // No expression here, so the marker is dropped and the current token is reported as
          // unexpected.
          mark.drop();
          primaryBuilder.error(PhpParserErrors.unexpected(primaryBuilder.getTokenType()));
        }
      }
      // Advancing on every pass that parses nothing guarantees termination.
      primaryBuilder.advanceLexer();
    }
    // Closed after the loop so that the root node spans every token, including the ones flagged as
    // errors.
    rootMarker.done(root);

    ASTNode node = builder.getTreeBuilt();
    // Guards the @NotNull contract by failing loudly instead of returning null.
    if (node == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                                                    "com/jetbrains/php/lang/parser/PhpExpressionCodeFragmentParser",
                                                    "parse"));
    } else {
      return node;
    }
  }
}
