/*
 * Parses a method declaration into one CLASS_METHOD node. It reads the modifiers, 'function', an
 * optional '&', the name, the parameter list, an optional return type, and then either ';' or a
 * brace body. Missing pieces are reported as errors while parsing goes on, so a partly written
 * method still yields a node.
 */
package com.jetbrains.php.lang.parser.parsing.classes;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.StatementList;
import com.jetbrains.php.lang.parser.parsing.functions.Function;
import com.jetbrains.php.lang.parser.parsing.functions.IsReference;
import com.jetbrains.php.lang.parser.parsing.functions.ParameterList;

public class ClassMethod {
  public static IElementType parse(PhpPsiBuilder builder) {
    // A cheap check made before any marker is created: only modifiers or 'function' can start a
    // method.
    if (!builder.compare(PhpTokenTypes.tsMODIFIERS) && !builder.compare(PhpTokenTypes.kwFUNCTION)) {
      return PhpElementTypes.EMPTY_INPUT;
    }

    PsiBuilder.Marker method = builder.mark();

    ClassMemberModifiers.parseMethodModifiers(builder);

    // Modifiers not followed by 'function', as in public $x, belong to a property, so everything
    // is rolled back for another parser.
    if (!builder.compare(PhpTokenTypes.kwFUNCTION)) {
      method.rollbackTo();
      return PhpElementTypes.EMPTY_INPUT;
    }

    builder.match(PhpTokenTypes.kwFUNCTION);

    IsReference.parse(builder);

    // TODO report proper error message
    if (builder.compare(PhpTokenTypes.tsKEYWORDS) || builder.compare(PhpTokenTypes.IDENTIFIER)) {
      // Keywords are consumed as names too, so methods can be called list or new.
      builder.advanceLexer();
    } else {
      builder.error(PhpParserErrors.expected(PhpTokenTypes.IDENTIFIER));
    }

    if (builder.compareAndEat(PhpTokenTypes.chLPAREN)) {
      ParameterList.parse(builder);
      builder.match(PhpTokenTypes.chRPAREN);
    } else {
      // With no '(' present, match reports it and the parameter list is skipped.
      builder.match(PhpTokenTypes.chLPAREN);
    }

    Function.parseReturnType(builder);

    IElementType result = parseMethodBody(builder);
    // An extra semicolon after a body, as in function f() {};, is absorbed into the method node.
    builder.compareAndEat(PhpTokenTypes.opSEMICOLON);

    method.done(result);
    return result;
  }

  /**
   * Every path returns CLASS_METHOD; a body that does not start with '{' is reported through
   * match.
   */
  private static IElementType parseMethodBody(PhpPsiBuilder builder) {
    if (builder.compareAndEat(PhpTokenTypes.opSEMICOLON)) {
      // method declared without a body
      return PhpStubElementTypes.CLASS_METHOD;
    } else if (builder.compare(PhpTokenTypes.chLBRACE)) {
      StatementList.parse(builder, TokenSet.EMPTY);
    } else {
      builder.match(PhpTokenTypes.chLBRACE);
    }
    return PhpStubElementTypes.CLASS_METHOD;
  }
}
