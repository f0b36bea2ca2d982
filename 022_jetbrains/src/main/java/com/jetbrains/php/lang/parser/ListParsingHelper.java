package com.jetbrains.php.lang.parser;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

public class ListParsingHelper {

  /**
   * @param first element type of the already parsed first expression of the expression list
   * @param next parser which handles the rest expressions of the expression list
   * @param eatFollowComma flag which indicates whether to eat last comma or not
   * @return parsed expressions count
   */
  public static int parseCommaDelimitedExpressionWithLeadExpr(final PhpPsiBuilder builder, final IElementType first, final ParserPart next, final boolean eatFollowComma) {
    // An empty first expression is only an error when a comma follows; otherwise the list is empty
    // and counts zero.
    if (first == PhpElementTypes.EMPTY_INPUT) {
      if (!builder.compare(PhpTokenTypes.opCOMMA)) {
        return 0;
      } else {
        builder.error("Expected: expression");
      }
    }
    // The count starts at one even after an empty first expression, because the error above stands
    // in for that slot.
    int count = 1;
    // The marker sits just before the latest comma so a dangling trailing comma can be handed back
    // to the caller.
    PsiBuilder.Marker beforeLastCommaMarker = builder.mark();
    while (builder.compareAndEat(PhpTokenTypes.opCOMMA)) {
      if (next.parse(builder) != PhpElementTypes.EMPTY_INPUT) {
        count++;
        beforeLastCommaMarker.drop();
        beforeLastCommaMarker = builder.mark();
      } else if (builder.compare(PhpTokenTypes.opCOMMA)) {
        builder.error("Expected: expression");
      } else if (!eatFollowComma) {
        builder.error("Expected: expression");
        break;
      }
    }
    if (!eatFollowComma) {
      // Rolling back un-eats the last comma and anything after it, leaving it for the enclosing
      // rule.
      beforeLastCommaMarker.rollbackTo();
    } else {
      beforeLastCommaMarker.drop();
    }
    return count;
  }
}
