/*
 * Parses a list of elements split by delimiter tokens and returns how many elements it counted.
 * The lead element is either already parsed by the caller or parsed here with next. Each overload
 * forwards to the TokenSet form, filling in the comma and false where they are not given. A marker
 * that moves to just after each counted element decides whether a trailing delimiter is kept or
 * undone.
 */
package com.jetbrains.php.lang.parser;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

public class ListParsingHelper {
  /**
   * Parses the lead element with next before handing it on.
   */
  public static int parseCommaDelimitedExpressionWithLeadExpr(PhpPsiBuilder builder,
                                                              ParserPart next,
                                                              boolean eatFollowComma) {
    return parseDelimitedExpressionWithLeadExpr(builder, next.parse(builder), next, PhpTokenTypes.opCOMMA, eatFollowComma, false);
  }

  public static int parseCommaDelimitedExpressionWithLeadExpr(PhpPsiBuilder builder,
                                                              IElementType first,
                                                              ParserPart next,
                                                              boolean eatFollowComma) {
    return parseDelimitedExpressionWithLeadExpr(builder, first, next, PhpTokenTypes.opCOMMA, eatFollowComma, false);
  }

  public static int parseCommaDelimitedExpressionWithLeadExpr(PhpPsiBuilder builder,
                                                              IElementType first,
                                                              ParserPart next,
                                                              boolean eatFollowComma,
                                                              boolean allowEmptyExpression) {
    return parseDelimitedExpressionWithLeadExpr(builder, first, next, PhpTokenTypes.opCOMMA, eatFollowComma, allowEmptyExpression);
  }

  public static int parseDelimitedExpressionWithLeadExpr(PhpPsiBuilder builder,
                                                         IElementType first,
                                                         ParserPart next,
                                                         IElementType delimiterTokenType,
                                                         boolean eatFollowComma,
                                                         boolean allowEmptyExpression) {
    return parseDelimitedExpressionWithLeadExpr(builder, first, next, TokenSet.create(delimiterTokenType), eatFollowComma, allowEmptyExpression);
  }

  /** As above, with any of several delimiters between the elements, as "|" and "&" in a type. */
  public static int parseDelimitedExpressionWithLeadExpr(PhpPsiBuilder builder,
                                                         IElementType first,
                                                         ParserPart next,
                                                         TokenSet delimiterTokenType,
                                                         boolean eatFollowComma,
                                                         boolean allowEmptyExpression) {
    // With no lead element and no delimiter after it, nothing is consumed and 0 is returned. A
    // leading delimiter still goes on to the loop, after an error unless empty elements are
    // allowed.
    if (first == PhpElementTypes.EMPTY_INPUT) {
      if (!builder.compare(delimiterTokenType)) return 0;
      if (!allowEmptyExpression) {
        builder.error(PhpParserErrors.EXPRESSION_EXPECTED_MESSAGE);
      }
    }

    // The lead counts as one element even when it was empty but followed by a delimiter.
    int counter = 1;
    // marks the position before the last delimiter so a trailing one can be rolled back
    PsiBuilder.Marker marker = builder.mark();
    while(builder.compareAndEat(delimiterTokenType)) {
      // When allowEmptyExpression is true, an empty element is counted like any other. Otherwise
      // the marker is not moved, so it still sits before this delimiter.
      if (next.parse(builder) == PhpElementTypes.EMPTY_INPUT && !allowEmptyExpression) {
        // An empty element between two delimiters is always reported. An empty element at the end
        // is reported only when the trailing delimiter is not to be eaten.
        if (builder.compare(delimiterTokenType)) {
          builder.error(PhpParserErrors.EXPRESSION_EXPECTED_MESSAGE);
        } else {
          if (!eatFollowComma) {
            builder.error(PhpParserErrors.EXPRESSION_EXPECTED_MESSAGE);
          }
        }
      } else {
        counter++;
        marker.drop();
        marker = builder.mark();
      }
    }

    // Rolling back undoes the trailing delimiter and any error raised after the last counted
    // element. For example, "a, b," with eatFollowComma false returns 2 and stops before the last
    // comma; with true the comma is consumed with no error and 2 is still returned.
    if (!eatFollowComma) {
      marker.rollbackTo();
    } else {
      marker.drop();
    }

    return counter;
  }
}
