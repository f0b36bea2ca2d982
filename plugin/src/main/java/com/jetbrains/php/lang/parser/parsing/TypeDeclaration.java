/*
 * Parses PHP type declarations (nullable '?', unions with '|', intersections with '&',
 * parenthesized groups, array and callable keywords, and trailing "[]" pairs) into a node of the
 * element type the caller passes. parseType wraps the result, parseClassReferences reads the
 * delimited list, and parseUnionTypeElement handles one element, either recursing into a
 * parenthesized group or calling parseSimpleType. parseClassReferences returns the element count,
 * which parseType uses to decide between no node, an error node and a complete declaration.
 */
package com.jetbrains.php.lang.parser.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.ListParsingHelper;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.classes.ClassReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeDeclaration {
  @NotNull
  private static final TokenSet TYPE_DECLARATION_DELIMITERS = TokenSet.create(PhpTokenTypes.opBIT_OR,
                                                                              PhpTokenTypes.opBIT_AND);

  @NotNull
  private static final TokenSet PIPE_DELIMITER = TokenSet.create(PhpTokenTypes.opBIT_OR);

  public static IElementType parseType(PhpPsiBuilder builder, @NotNull IElementType typeDeclarationToken) {
    PsiBuilder.Marker typeDeclaration = builder.mark();
    // '?' is only inspected here; parseClassReferences consumes it.
    boolean isNullableType = builder.compare(PhpTokenTypes.opQUEST);

    int numberOfClassReferences = parseClassReferences(builder);
    // With no elements, a lone "?" still yields the declaration node plus an error, while input
    // without '?' is left untouched and EMPTY_INPUT is returned.
    if (numberOfClassReferences == 0) {
      if (isNullableType) {
        typeDeclaration.done(typeDeclarationToken);
        builder.error(PhpParserErrors.expected(PhpBundle.message("type")));
        return PhpTokenTypes.opQUEST;
      }
      else {
        typeDeclaration.drop();
        return PhpElementTypes.EMPTY_INPUT;
      }
    }

    // A delimiter left after the list, as in "int|", means a type is missing; for parameters, an
    // '&' before a variable or "..." is a by-reference marker and is not eaten here.
    if (numberOfClassReferences > 0 && (builder.compareAndEat(PhpTokenTypes.opBIT_OR) ||
        tryEatBitAndNotFollowedByVarOrVararg(builder, typeDeclarationToken))) {
      builder.error(PhpParserErrors.expected(PhpBundle.message("type")));
    }

    typeDeclaration.done(typeDeclarationToken);
    return typeDeclarationToken;
  }

  private static int parseClassReferences(PhpPsiBuilder builder) {
    builder.compareAndEat(PhpTokenTypes.opQUEST);
    IElementType firstType = parseUnionTypeElement(builder);
    // When the first element is missing, only '|' counts as a delimiter, so an '&' there is not
    // consumed as an intersection.
    TokenSet delimiter = firstType == PhpElementTypes.EMPTY_INPUT ? PIPE_DELIMITER : TYPE_DECLARATION_DELIMITERS;
    return ListParsingHelper.parseDelimitedExpressionWithLeadExpr(
      builder,
      firstType,
      b -> {
        // Each later element may carry its own leading '?'.
        b.compareAndEat(PhpTokenTypes.opQUEST);
        return parseUnionTypeElement(b);
      },
      delimiter,
      false,
      false
    );
  }

  private static IElementType parseUnionTypeElement(PhpPsiBuilder builder) {
    // A group such as "(A&B)" recurses into parseClassReferences; an empty "()" reports a missing
    // type but still produces a CLASS_REFERENCES_GROUP node.
    if (builder.compare(PhpTokenTypes.chLPAREN)) {
      PsiBuilder.Marker mark = builder.mark();
      builder.advanceLexer();
      if (parseClassReferences(builder) == 0) {
        builder.error(PhpParserErrors.expected(PhpBundle.message("type")));
      }
      builder.match(PhpTokenTypes.chRPAREN);
      mark.done(PhpElementTypes.CLASS_REFERENCES_GROUP);
      return PhpElementTypes.CLASS_REFERENCES_GROUP;
    }
    return parseSimpleType(builder);
  }

  private static boolean tryEatBitAndNotFollowedByVarOrVararg(PhpPsiBuilder builder, @NotNull IElementType typeDeclarationToken) {
    // For parameter types, '&' is eaten only when the next token is neither "..." nor a variable,
    // so in "int &$x" the '&' is left for the parameter; for other declaration kinds '&' is always
    // eaten when present.
    return (typeDeclarationToken != PhpElementTypes.PARAMETER_TYPE ||
      (builder.lookAhead() != PhpTokenTypes.opVARIADIC && builder.lookAhead() != PhpTokenTypes.VARIABLE))
           && builder.compareAndEat(PhpTokenTypes.opBIT_AND);
  }

  public static IElementType parseSimpleType(PhpPsiBuilder builder) {
    IElementType classReference;
    // The array and callable keywords are wrapped directly as a class reference node around the
    // single keyword token.
    if (builder.compare(PhpTokenTypes.kwARRAY) || builder.compare(PhpTokenTypes.kwCALLABLE)) {
      PsiBuilder.Marker mark = builder.mark();
      builder.advanceLexer();
      mark.done(PhpElementTypes.CLASS_REFERENCE);
      classReference = PhpElementTypes.CLASS_REFERENCE;
    }
    else {
      classReference = ClassReference.parse(builder);
    }
    // Bracket pairs are read even when ClassReference.parse found nothing.
    parseBrackets(builder);
    return classReference;
  }

  private static void parseBrackets(@NotNull PhpPsiBuilder builder) {
    // "int[][]" consumes both pairs; in "int[x" the '[' is marked as unexpected, and the next pass
    // stops at x.
    while (true) {
      PsiBuilder.Marker mark = builder.mark();
      if (builder.compareAndEat(PhpTokenTypes.chLBRACKET)) {
        if (!builder.compareAndEat(PhpTokenTypes.chRBRACKET)) {
          mark.error(PhpParserErrors.unexpected(PhpTokenTypes.chLBRACKET));
        }
        else {
          mark.drop();
        }
      } else {
        mark.drop();
        break;
      }
    }
  }

  /**
   * True only for parameter, return and field type nodes.
   */
  public static boolean isTypeDeclaration(@Nullable IElementType elementType) {
    return elementType == PhpElementTypes.PARAMETER_TYPE
           || elementType == PhpElementTypes.RETURN_TYPE
           || elementType == PhpElementTypes.FIELD_TYPE;
  }
}
