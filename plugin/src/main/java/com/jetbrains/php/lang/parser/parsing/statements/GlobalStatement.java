/*
 * Parses 'global' followed by a comma-separated list of variables, wrapping each one in a VARIABLE
 * stub node and the whole list in a GLOBAL node. GLOBAL_VAR_PART handles three variable forms. It
 * returns EMPTY_INPUT without consuming anything when the token is neither a variable nor '$'.
 */
package com.jetbrains.php.lang.parser.parsing.statements;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.ListParsingHelper;
import com.jetbrains.php.lang.parser.ParserPart;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.calls.Variable;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;

public class GlobalStatement {

  private static final TokenSet VAR___DOLLAR = TokenSet.create(PhpTokenTypes.VARIABLE, PhpTokenTypes.DOLLAR);

  private static final ParserPart GLOBAL_VAR_PART = new ParserPart() {
    @Override
    public IElementType parse(PhpPsiBuilder builder) {

      if (!builder.compare(VAR___DOLLAR)) {
        return PhpElementTypes.EMPTY_INPUT;
      }

      PsiBuilder.Marker mark = builder.mark();

      // A plain variable token is the whole entry.
      if (builder.compareAndEat(PhpTokenTypes.VARIABLE)) {
        mark.done(PhpStubElementTypes.VARIABLE);
        return PhpStubElementTypes.VARIABLE;
      }

      builder.match(PhpTokenTypes.DOLLAR);

      // A '$' followed by '{' takes a braced expression, e.g. ${'b'} becomes one VARIABLE node.
      if (builder.compareAndEat(PhpTokenTypes.chLBRACE)) {
        Expression.parse(builder);
        builder.match(PhpTokenTypes.chRBRACE);
        mark.done(PhpStubElementTypes.VARIABLE);
        return PhpStubElementTypes.VARIABLE;
      }

      //parse variable
      Variable.parse(builder);
      // Whatever Variable.parse read after the '$' is closed together with that '$' into one
      // VARIABLE node.
      mark.done(PhpStubElementTypes.VARIABLE);
      return PhpStubElementTypes.VARIABLE;
    }
  };

  public static IElementType parse(PhpPsiBuilder builder) {
    if (!builder.compareAndEat(PhpTokenTypes.kwGLOBAL)) {
      return PhpElementTypes.EMPTY_INPUT;
    }
    PsiBuilder.Marker mark = builder.mark();

    parseGlobalVarList(builder);

    if (!builder.compare(PhpTokenTypes.PHP_CLOSING_TAG)) {
      builder.match(PhpTokenTypes.opSEMICOLON);
    }

    mark.done(PhpElementTypes.GLOBAL);
    return PhpElementTypes.GLOBAL;
  }


  private static void parseGlobalVarList(PhpPsiBuilder builder) {
    // The first entry is parsed eagerly as the lead, and the helper then continues through the
    // commas using the same part.
    ListParsingHelper.parseCommaDelimitedExpressionWithLeadExpr(builder, GLOBAL_VAR_PART.parse(builder), GLOBAL_VAR_PART, false);
  }

}
