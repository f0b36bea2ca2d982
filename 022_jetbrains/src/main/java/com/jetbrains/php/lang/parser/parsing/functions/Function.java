/*
 * Parses a PHP function or closure into a FUNCTION node, reading in token order the keyword, an
 * optional '&' via IsReference, an optional name, the parameters, an optional 'use' capture list,
 * an optional ':' return type and the body via StatementList. The FUNCTION node is closed even
 * when parentheses or braces are missing.
 */
package com.jetbrains.php.lang.parser.parsing.functions;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.StatementList;
import com.jetbrains.php.lang.parser.parsing.classes.ClassReference;

public class Function {

  /**
   * parses function declaration
   */
  public static IElementType parse(PhpPsiBuilder builder) {
    // Nothing is consumed when the current token is not 'function', and EMPTY_INPUT tells the
    // caller that nothing matched.
    if (!builder.compare(PhpTokenTypes.kwFUNCTION)) {
      return PhpElementTypes.EMPTY_INPUT;
    }
    PsiBuilder.Marker func = builder.mark();
    builder.advanceLexer();
    IsReference.parse(builder);
    // The name is optional, so anonymous functions such as function($x) {...} take this same path.
    builder.compareAndEat(PhpTokenTypes.IDENTIFIER);
    if (builder.compareAndEat(PhpTokenTypes.chLPAREN)) {
      ParameterList.parse(builder);
      builder.match(PhpTokenTypes.chRPAREN);
    }
    else {
      builder.match(PhpTokenTypes.chLPAREN);
    }

    // This marker is opened before it is known whether 'use' follows. It is dropped below when
    // 'use' is absent, so no empty USE_LIST node appears.
    PsiBuilder.Marker useDeclarations = builder.mark();
    if (builder.compareAndEat(PhpTokenTypes.kwUSE)) {
      builder.match(PhpTokenTypes.chLPAREN);
      PsiBuilder.Marker firstVar = builder.mark();
      // Each captured variable may be taken by reference, e.g. use ($a, &$b) gives two VARIABLE
      // nodes inside USE_LIST.
      builder.compareAndEat(PhpTokenTypes.opBIT_AND);
      builder.match(PhpTokenTypes.VARIABLE);
      firstVar.done(PhpStubElementTypes.VARIABLE);
      while (builder.compareAndEat(PhpTokenTypes.opCOMMA)) {
        PsiBuilder.Marker nextVar = builder.mark();
        builder.compareAndEat(PhpTokenTypes.opBIT_AND);
        builder.match(PhpTokenTypes.VARIABLE);
        nextVar.done(PhpStubElementTypes.VARIABLE);
      }
      builder.match(PhpTokenTypes.chRPAREN);
      useDeclarations.done(PhpElementTypes.USE_LIST);
    }
    else {
      useDeclarations.drop();
    }

    parseReturnType(builder);

    if (builder.compare(PhpTokenTypes.chLBRACE)) {
      StatementList.parse(builder, TokenSet.EMPTY);
    }
    else {
      builder.match(PhpTokenTypes.chLBRACE);
    }
    func.done(PhpStubElementTypes.FUNCTION);
    return PhpStubElementTypes.FUNCTION;
  }

  public static void parseReturnType(PhpPsiBuilder builder) {
    if (builder.compareAndEat(PhpTokenTypes.opCOLON)) { // return type
      // The array and callable keywords get a CLASS_REFERENCE node built here from that single
      // token, and any other type goes to ClassReference.parse.
      if (builder.compare(PhpTokenTypes.kwARRAY) || builder.compare(PhpTokenTypes.kwCALLABLE)) {
        PsiBuilder.Marker m = builder.mark();
        builder.advanceLexer();
        m.done(PhpElementTypes.CLASS_REFERENCE);
      }
      else {
        ClassReference.parse(builder);
      }
    }
  }
}
