/*
 * Parses a function's parameters into one PARAMETER_LIST node, passing a single-parameter
 * ParserPart to ListParsingHelper to split on commas. The first parameter is parsed before the
 * helper runs and handed in as the lead result, and the same PARAMETER part parses each later one.
 * Each parameter gets its own marker over attributes, modifiers, an optional type, "&", "...", the
 * variable and a default, and is closed as promoted or not depending on whether any modifier was
 * seen.
 */
package com.jetbrains.php.lang.parser.parsing.functions;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.ListParsingHelper;
import com.jetbrains.php.lang.parser.ParserPart;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.Attributes;
import com.jetbrains.php.lang.parser.parsing.TypeDeclaration;
import com.jetbrains.php.lang.parser.parsing.classes.ClassField;
import com.jetbrains.php.lang.parser.parsing.classes.ClassMemberModifiers;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;

/**
 * The parameters of a function declaration, between its parentheses (which the caller eats), as
 * one PARAMETER_LIST: each is [attributes] [modifiers] [type] [&] [...] $name [= default].
 * A parameter with a visibility or readonly modifier is a promoted constructor field.
 */
public final class ParameterList {
  private static final ParserPart PARAMETER = new ParserPart() {
    @Override
    public IElementType parse(PhpPsiBuilder builder) {
      // A closing parenthesis means no parameter here, so EMPTY_INPUT is returned with nothing
      // consumed, as in "()".
      if (builder.compare(PhpTokenTypes.chRPAREN)) {
        return PhpElementTypes.EMPTY_INPUT;
      }
      PsiBuilder.Marker parameter = builder.mark();
      Attributes.parseAttributesList(builder);
      boolean promoted = false;
      // Any modifier, or a readonly keyword as ClassMemberModifiers recognizes it, marks the
      // parameter promoted; several may follow one another, e.g. "public readonly".
      while (builder.compare(PhpTokenTypes.tsMODIFIERS) || ClassMemberModifiers.mayBeReadonlyKeyword(builder)) {
        promoted = true;
        boolean visibility = builder.compare(PhpTokenTypes.tsVISIBILITY_MODIFIERS);
        builder.advanceLexer();
        // Only a visibility modifier is followed by a set-access check, so parseSetAccess is tried
        // after it alone.
        if (visibility) {
          ClassMemberModifiers.parseSetAccess(builder);
        }
      }
      // A type is parsed only when the next token is not already the variable, "&" or "...": "$x"
      // and "&$x" skip it, "int $x" parses one.
      if (!builder.compare(PhpTokenTypes.VARIABLE) && !builder.compare(PhpTokenTypes.opBIT_AND) &&
          !builder.compare(PhpTokenTypes.opVARIADIC)) {
        TypeDeclaration.parseType(builder, PhpElementTypes.PARAMETER_TYPE);
      }
      IsReference.parse(builder);
      builder.compareAndEat(PhpTokenTypes.opVARIADIC);
      // A missing variable only raises an error; the parameter node is still closed below.
      builder.match(PhpTokenTypes.VARIABLE);
      if (builder.compareAndEat(PhpTokenTypes.opASGN)) {
        // The default gets its own node even when the expression is empty, so the error lies
        // inside PARAMETER_DEFAULT_VALUE.
        PsiBuilder.Marker defaultValue = builder.mark();
        if (Expression.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
          builder.error(PhpParserErrors.getExpressionExpectedMessage());
        }
        defaultValue.done(PhpElementTypes.PARAMETER_DEFAULT_VALUE);
      }
      // a promoted field may have hooks, as a property does
      if (promoted) {
        ClassField.tryToParseHooks(builder);
      }
      // "private int $x" gives PROMOTED_FIELD_PARAMETER, "int $x" gives NOT_PROMOTED_PARAMETER.
      IElementType type = promoted ? PhpStubElementTypes.PROMOTED_FIELD_PARAMETER : PhpStubElementTypes.NOT_PROMOTED_PARAMETER;
      parameter.done(type);
      return type;
    }
  };

  private ParameterList() {
  }

  public static void parse(PhpPsiBuilder builder) {
    parse(builder, false);
  }

  /**
   * @param eatFollowComma whether a comma after the last parameter is taken into the list
   */
  public static void parse(PhpPsiBuilder builder, boolean eatFollowComma) {
    PsiBuilder.Marker list = builder.mark();
    // Even when the first parse returns EMPTY_INPUT, the list marker is still closed, so "()"
    // yields an empty PARAMETER_LIST node.
    ListParsingHelper.parseCommaDelimitedExpressionWithLeadExpr(builder, PARAMETER.parse(builder), PARAMETER, eatFollowComma);
    list.done(PhpElementTypes.PARAMETER_LIST);
  }
}
