/*
 * Parses a class method: optional modifiers, function, an optional &, the name, the parameter
 * list, a return type read by the functions package's Function, and a body that is either ; or a
 * braced statement list. The whole member is closed with the type that parseMethodBody returns,
 * which is CLASS_METHOD on every path.
 */
package com.jetbrains.php.lang.parser.parsing.classes;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.StatementList;
import com.jetbrains.php.lang.parser.parsing.functions.Function;
import com.jetbrains.php.lang.parser.parsing.functions.IsReference;
import com.jetbrains.php.lang.parser.parsing.functions.ParameterList;

public class ClassMethod {
  static public IElementType parse(PhpPsiBuilder builder) {
    if (!builder.compare(PhpTokenTypes.tsMODIFIERS) && !builder.compare(PhpTokenTypes.kwFUNCTION)) {
      return PhpElementTypes.EMPTY_INPUT;
    }

    PsiBuilder.Marker method = builder.mark();
    ClassMemberModifiers.parseMethodModifiers(builder);

    // Modifiers with no function after them, as in public $x, are rolled back, so nothing is
    // consumed.
    if (!builder.compare(PhpTokenTypes.kwFUNCTION)) {
      method.rollbackTo();
      return PhpElementTypes.EMPTY_INPUT;
    }

    builder.match(PhpTokenTypes.kwFUNCTION);
    IsReference.parse(builder);
    builder.match(PhpTokenTypes.IDENTIFIER);

    if (builder.compareAndEat(PhpTokenTypes.chLPAREN)) {
      ParameterList.parse(builder);
      builder.match(PhpTokenTypes.chRPAREN);
    } else {
      // Without (, the parameter list is skipped and match reports the missing parenthesis.
      builder.match(PhpTokenTypes.chLPAREN);
    }

    Function.parseReturnType(builder);

    IElementType result = parseMethodBody(builder);

    // A stray ; after a braced body is absorbed into the method node.
    builder.compareAndEat(PhpTokenTypes.opSEMICOLON);

    method.done(result);

    return result;
  }

  static private IElementType parseMethodBody(PhpPsiBuilder builder) {
    if (builder.compareAndEat(PhpTokenTypes.opSEMICOLON)) {
      return PhpStubElementTypes.CLASS_METHOD;
    }

    // Any other token gets an error from match, and the method is still closed as CLASS_METHOD.
    if (builder.compare(PhpTokenTypes.chLBRACE)) {
      StatementList.parse(builder, TokenSet.EMPTY);
    } else {
      builder.match(PhpTokenTypes.chLBRACE);
    }

    return PhpStubElementTypes.CLASS_METHOD;
  }
}
