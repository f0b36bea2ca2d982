package com.jetbrains.php.lang.parser.parsing.expressions;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.ListParsingHelper;
import com.jetbrains.php.lang.parser.ParserPart;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

/**
 * The elements of an array written with static scalars only (as in a constant or a default value):
 * each a value as ARRAY_VALUE, or "key => value" as HASH_ARRAY_ELEMENT with ARRAY_KEY and
 * ARRAY_VALUE; a trailing comma is allowed.
 */
public final class StaticArrayPairList {
  private static final ParserPart PAIR = builder -> {
    PsiBuilder.Marker element = builder.mark();
    PsiBuilder.Marker item = builder.mark();
    if (StaticScalar.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
      item.drop();
      element.drop();
      return PhpElementTypes.EMPTY_INPUT;
    }
    if (!builder.compareAndEat(PhpTokenTypes.opHASH_ARRAY)) {
      item.done(PhpElementTypes.ARRAY_VALUE);
      element.drop();
      return PhpElementTypes.ARRAY_VALUE;
    }
    item.done(PhpElementTypes.ARRAY_KEY);
    PsiBuilder.Marker value = builder.mark();
    if (StaticScalar.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
      builder.error(PhpParserErrors.getExpressionExpectedMessage());
    }
    value.done(PhpElementTypes.ARRAY_VALUE);
    element.done(PhpElementTypes.HASH_ARRAY_ELEMENT);
    return PhpElementTypes.HASH_ARRAY_ELEMENT;
  };

  private StaticArrayPairList() {
  }

  public static void parse(PhpPsiBuilder builder) {
    ListParsingHelper.parseCommaDelimitedExpressionWithLeadExpr(builder, PAIR.parse(builder), PAIR, true);
  }
}
