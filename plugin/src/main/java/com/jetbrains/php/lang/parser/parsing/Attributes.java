/*
 * Parses PHP attribute groups of the form `#[A, B(1)]`, each into an ATTRIBUTES_LIST holding
 * comma-separated ATTRIBUTE elements, consisting of a class reference with an optional argument
 * list.
 */
package com.jetbrains.php.lang.parser.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.BasicPhpStubElementTypes;
import com.jetbrains.php.lang.parser.ListParsingHelper;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.calls.Function;
import com.jetbrains.php.lang.parser.parsing.classes.ClassReference;

import org.jetbrains.annotations.NotNull;

public final class Attributes {
  public static void parseAttributesList(PhpPsiBuilder builder) {
    // Consecutive groups such as `#[A] #[B]` each become a separate ATTRIBUTES_LIST.
    while (builder.compare(PhpTokenTypes.ATTRIBUTE_START)) {
      PsiBuilder.Marker mark = builder.mark();
      builder.advanceLexer();
      ListParsingHelper.parseCommaDelimitedExpressionWithLeadExpr(builder, Attributes::parseAttribute, true);
      builder.match(PhpTokenTypes.chRBRACKET);
      mark.done(PhpElementTypes.ATTRIBUTES_LIST);
    }
  }

  private static IElementType parseAttribute(@NotNull PhpPsiBuilder builder) {
    PsiBuilder.Marker mark = builder.mark();
    IElementType type = ClassReference.parse(builder);

    // An argument list keeps the attribute even when no class name was parsed; without both a name
    // and `(`, the marker is dropped and EMPTY_INPUT ends the list item.
    if (builder.compare(PhpTokenTypes.chLPAREN)) {
      Function.parseFunctionCallParameterList(builder);
    }
    else {
      if (type == PhpElementTypes.EMPTY_INPUT) {
        mark.drop();
        return PhpElementTypes.EMPTY_INPUT;
      }
    }

    mark.done(BasicPhpStubElementTypes.ATTRIBUTE);
    return BasicPhpStubElementTypes.ATTRIBUTE;
  }
}
