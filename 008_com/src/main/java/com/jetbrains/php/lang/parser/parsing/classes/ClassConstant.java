/*
 * Parses a class constant declaration such as const A = 1, B = 2; into a CLASS_CONSTANTS node
 * holding one CLASS_FIELD node per name. parse consumes 'const', then passes the first entry and
 * CONSTANT_PARSER_PART to ListParsingHelper for the comma list, and finally expects ';'. Without
 * 'const' nothing is consumed and EMPTY_INPUT is returned.
 */
package com.jetbrains.php.lang.parser.parsing.classes;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.ListParsingHelper;
import com.jetbrains.php.lang.parser.ParserPart;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;

public class ClassConstant {
  /**
   * Parses one name = expression entry. A missing '=' or initializer gives errors but still yields
   * a CLASS_FIELD node, while a token that cannot be a name leaves the builder untouched.
   */
  private static final ParserPart CONSTANT_PARSER_PART = new ParserPart() {
    public IElementType parse(PhpPsiBuilder builder) {
      PsiBuilder.Marker classConstant = builder.mark();
      // constant names may also be keywords
      if (builder.compare(PhpTokenTypes.tsKEYWORDS) || builder.compare(PhpTokenTypes.IDENTIFIER)) {
        builder.advanceLexer();
        builder.match(PhpTokenTypes.opASGN);

        IElementType result = Expression.parse(builder);
        if (result == PhpElementTypes.EMPTY_INPUT) {
          builder.error(PhpParserErrors.expected("initializer"));
        }

        classConstant.done(PhpStubElementTypes.CLASS_FIELD);
        return PhpStubElementTypes.CLASS_FIELD;
      }
      classConstant.drop();
      return PhpElementTypes.EMPTY_INPUT;
    }
  };

  public static IElementType parse(PhpPsiBuilder builder) {
    PsiBuilder.Marker classConstants = builder.mark();

    if (!builder.compareAndEat(PhpTokenTypes.kwCONST)) {
      classConstants.drop();
      return PhpElementTypes.EMPTY_INPUT;
    }

    ListParsingHelper.parseCommaDelimitedExpressionWithLeadExpr(
      builder, CONSTANT_PARSER_PART.parse(builder), CONSTANT_PARSER_PART, false);
    builder.match(PhpTokenTypes.opSEMICOLON);

    classConstants.done(PhpElementTypes.CLASS_CONSTANTS);

    // The caller gets CLASS_FIELD, not the CLASS_CONSTANTS type of the node just built.
    return PhpStubElementTypes.CLASS_FIELD;
  }
}
