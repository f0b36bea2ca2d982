package com.jetbrains.php.lang.parser.parsing.classes;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.Attributes;
import com.jetbrains.php.lang.parser.parsing.TypeDeclaration;
import com.jetbrains.php.lang.parser.parsing.calls.Function;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;

/**
 * Class, interface, trait and enum declarations, and the anonymous class after "new", each as
 * CLASS: [attributes] [modifiers] keyword name, EXTENDS_LIST, IMPLEMENTS_LIST, and the members
 * between braces (for an enum, its cases first).
 */
public final class ClassDeclaration {
  private static final TokenSet CLASS_KEYWORDS =
    TokenSet.create(PhpTokenTypes.kwCLASS, PhpTokenTypes.kwINTERFACE, PhpTokenTypes.kwTRAIT, PhpTokenTypes.kwENUM);

  private ClassDeclaration() {
  }

  /** A named declaration; nothing is consumed when the tokens do not start one. */
  public static IElementType parse(PhpPsiBuilder builder) {
    return parseClass(builder, false);
  }

  public static IElementType parseClass(PhpPsiBuilder builder, boolean anonymous) {
    PsiBuilder.Marker declaration = builder.mark();
    Attributes.parseAttributesList(builder);
    PsiBuilder.Marker modifiers = builder.mark();
    while (builder.compare(PhpTokenTypes.tsMODIFIERS) || ClassMemberModifiers.mayBeReadonlyKeyword(builder)) {
      builder.advanceLexer();
    }
    modifiers.done(PhpElementTypes.MODIFIER_LIST);
    // "enum" is a keyword only where a declaration may start, and then a name follows it
    if (!builder.compare(CLASS_KEYWORDS) || builder.compare(PhpTokenTypes.kwENUM) && builder.lookAhead() != PhpTokenTypes.IDENTIFIER) {
      declaration.rollbackTo();
      return PhpElementTypes.EMPTY_INPUT;
    }
    IElementType keyword = builder.getTokenType();
    builder.advanceLexer();
    if (anonymous) {
      if (builder.compare(PhpTokenTypes.chLPAREN)) {
        Function.parseFunctionCallParameterList(builder);
      }
    }
    else {
      builder.match(PhpTokenTypes.IDENTIFIER);
    }
    if (keyword == PhpTokenTypes.kwENUM && builder.compareAndEat(PhpTokenTypes.opCOLON)) {
      TypeDeclaration.parseType(builder, PhpElementTypes.FIELD_TYPE);
    }
    parseReferenceList(builder, PhpTokenTypes.kwEXTENDS, PhpElementTypes.EXTENDS_LIST, keyword == PhpTokenTypes.kwINTERFACE);
    parseReferenceList(builder, PhpTokenTypes.kwIMPLEMENTS, PhpElementTypes.IMPLEMENTS_LIST, true);
    if (builder.compareAndEat(PhpTokenTypes.chLBRACE)) {
      if (keyword == PhpTokenTypes.kwENUM) {
        while (builder.compare(PhpTokenTypes.kwCASE)) {
          parseEnumCase(builder);
        }
      }
      ClassStatementList.parse(builder);
      builder.match(PhpTokenTypes.chRBRACE);
    }
    else {
      builder.error(PhpParserErrors.expected(PhpTokenTypes.chLBRACE));
    }
    declaration.done(PhpStubElementTypes.CLASS);
    return PhpStubElementTypes.CLASS;
  }

  /** The list is built, empty, even when the keyword is missing. */
  private static void parseReferenceList(PhpPsiBuilder builder, IElementType keyword, IElementType listType, boolean many) {
    PsiBuilder.Marker list = builder.mark();
    if (builder.compareAndEat(keyword)) {
      do {
        if (ClassReference.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
          builder.error(PhpParserErrors.expected(PhpTokenTypes.IDENTIFIER));
        }
      }
      while (many && builder.compareAndEat(PhpTokenTypes.opCOMMA));
    }
    list.done(listType);
  }

  private static void parseEnumCase(PhpPsiBuilder builder) {
    PsiBuilder.Marker enumCase = builder.mark();
    builder.advanceLexer();
    if (builder.compare(PhpTokenTypes.tsKEYWORDS)) {
      builder.remapToIdentifier();
    }
    builder.match(PhpTokenTypes.IDENTIFIER);
    if (builder.compareAndEat(PhpTokenTypes.opASGN) && Expression.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
      builder.error(PhpParserErrors.getExpressionExpectedMessage());
    }
    builder.match(PhpTokenTypes.opSEMICOLON);
    enumCase.done(PhpStubElementTypes.ENUM_CASE);
  }
}
