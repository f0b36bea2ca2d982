/*
 * Continues a comma-separated list after its lead expression, whose parse result the caller passes
 * in, and returns the item count, reporting empty slots between commas. eatFollowComma decides
 * whether a trailing comma is consumed or given back.
 */
package com.jetbrains.php.lang.parser;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

public class ListParsingHelper implements PhpTokenTypes {

  public static int parseCommaDelimitedExpressionWithLeadExpr(PhpPsiBuilder builder, IElementType result, ParserPart parser, boolean eatFollowComma) {
    if (result == PhpElementTypes.EMPTY_INPUT) {
      if (!builder.compare(opCOMMA)) {
        return 0;
      }
      builder.error("Expected: expression");
    }
    int count = 1;
    PsiBuilder.Marker beforeLastCommaMarker = builder.mark();
    while (builder.compareAndEat(opCOMMA)) {
      if (parser.parse(builder) != PhpElementTypes.EMPTY_INPUT) {
        count++;
        beforeLastCommaMarker.drop();
        beforeLastCommaMarker = builder.mark();
      } else if (builder.compare(opCOMMA)) {
        builder.error("Expected: expression");
      } else if (!eatFollowComma) {
        builder.error("Expected: expression");
      }
    }
    if (!eatFollowComma) {
      // Rewinds to just after the last parsed item: for "a, b," the trailing comma and its error
      // are undone, the comma stays for the caller, and 2 is returned.
      beforeLastCommaMarker.rollbackTo();
    } else {
      beforeLastCommaMarker.drop();
    }
    return count;
  }

}
