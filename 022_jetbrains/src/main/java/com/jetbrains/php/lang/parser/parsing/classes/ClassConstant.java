/*
 * Parses a class constant declaration such as const A = 1, B = 2; into a CLASS_CONSTANTS node with
 * one CLASS_FIELD per name. parse commits once const is eaten. CONSTANT_PARSER_PART handles each
 * name = value pair, both as the lead item and for each item after a comma.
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
   * Starts only at an identifier. A missing = or value is reported, but the CLASS_FIELD is still
   * closed, so the list goes on.
   */
  private static final ParserPart CONSTANT_PARSER_PART = new ParserPart() {
    public IElementType parse(PhpPsiBuilder builder) {
      if(builder.compare(PhpTokenTypes.IDENTIFIER)){
        PsiBuilder.Marker classConstant = builder.mark();
        builder.match(PhpTokenTypes.IDENTIFIER);
        builder.match(PhpTokenTypes.opASGN);
        IElementType result = Expression.parse(builder);
        if(result == PhpElementTypes.EMPTY_INPUT){
          builder.error(PhpParserErrors.expected("initializer"));
        }

        classConstant.done(PhpStubElementTypes.CLASS_FIELD);
        return PhpStubElementTypes.CLASS_FIELD;
      }
      return PhpElementTypes.EMPTY_INPUT;
    }
  };

  public static IElementType parse(PhpPsiBuilder builder){
    PsiBuilder.Marker classConstants = builder.mark();
    // Without const, nothing is consumed.
    if(!builder.compareAndEat(PhpTokenTypes.kwCONST)){
      classConstants.drop();
      return PhpElementTypes.EMPTY_INPUT;
    }

    ListParsingHelper.parseCommaDelimitedExpressionWithLeadExpr(
      builder,
      CONSTANT_PARSER_PART.parse(builder),
      CONSTANT_PARSER_PART,
      false
    );

    // match reports a missing semicolon, and the node is closed anyway.
    builder.match(PhpTokenTypes.opSEMICOLON);
    classConstants.done(PhpElementTypes.CLASS_CONSTANTS);

    return PhpStubElementTypes.CLASS_FIELD;
  }
}
