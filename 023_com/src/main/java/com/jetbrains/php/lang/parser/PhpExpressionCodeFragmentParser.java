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
  public ASTNode parse(IElementType root, PsiBuilder builder) {
    PhpPsiBuilder b = new PhpPsiBuilder(builder);

    final PsiBuilder.Marker rootMarker = b.mark();

    // Only one expression is accepted; any token after it is reported, one error per token.
    boolean expressionHere = false;
    while(!b.eof()) {
      if (expressionHere) {
        builder.error(PhpParserErrors.EXPRESSION_EXPECTED_MESSAGE);
      } else {
        final PsiBuilder.Marker marker = b.mark();
        IElementType parsed = Expression.parse(b);
        if (parsed != PhpElementTypes.EMPTY_INPUT) {
          marker.done(parsed);
          expressionHere = true;
          continue;
        } else {
          marker.drop();
          // The current token is reported as unexpected and then skipped by advanceLexer below, so
          // the loop always makes progress.
          builder.error(PhpParserErrors.unexpected(builder.getTokenType()));
        }
      }
      // Advances past the reported token so the loop always makes progress; a successful parse skips
      // this so the token after the expression is reported above.
      builder.advanceLexer();
    }

    rootMarker.done(root);

    return b.getTreeBuilt();
  }
}
