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
 * between braces (for an enum, its cases among them).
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
    // the class's modifiers are its own children, as PhpClassImpl reads them
    while (builder.compare(PhpTokenTypes.tsMODIFIERS) || ClassMemberModifiers.mayBeReadonlyKeyword(builder)) {
      builder.advanceLexer();
    }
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
      // a stray name after the class name (an unfinished "extends") stays in the header
      if (builder.compare(PhpTokenTypes.IDENTIFIER)) {
        builder.error(PhpParserErrors.unexpected(PhpTokenTypes.IDENTIFIER));
        builder.advanceLexer();
      }
    }
    if (keyword == PhpTokenTypes.kwENUM && builder.compareAndEat(PhpTokenTypes.opCOLON)) {
      TypeDeclaration.parseType(builder, PhpElementTypes.FIELD_TYPE);
    }
    parseReferenceList(builder, PhpTokenTypes.kwEXTENDS, PhpElementTypes.EXTENDS_LIST, keyword == PhpTokenTypes.kwINTERFACE);
    parseReferenceList(builder, PhpTokenTypes.kwIMPLEMENTS, PhpElementTypes.IMPLEMENTS_LIST, true);
    if (builder.compareAndEat(PhpTokenTypes.chLBRACE)) {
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

  /** An enum case, after its attributes, among the other members; nothing is consumed where none starts. */
  static IElementType parseEnumCase(PhpPsiBuilder builder) {
    PsiBuilder.Marker enumCase = builder.mark();
    Attributes.parseAttributesList(builder);
    if (!builder.compareAndEat(PhpTokenTypes.kwCASE)) {
      enumCase.rollbackTo();
      return PhpElementTypes.EMPTY_INPUT;
    }
    if (builder.compare(PhpTokenTypes.tsKEYWORDS)) {
      builder.remapToIdentifier();
    }
    builder.match(PhpTokenTypes.IDENTIFIER);
    if (builder.compareAndEat(PhpTokenTypes.opASGN) && Expression.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
      builder.error(PhpParserErrors.getExpressionExpectedMessage());
    }
    builder.match(PhpTokenTypes.opSEMICOLON);
    enumCase.done(PhpStubElementTypes.ENUM_CASE);
    return PhpStubElementTypes.ENUM_CASE;
  }
}
