package com.jetbrains.php.lang.parser.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.parser.ListParsingHelper;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.classes.ClassReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.lang.lexer.PhpTokenTypes.*;

public class TypeDeclaration {
  /**
   * Parses an optional leading "?" and a "|"-separated union of simple types. Returns
   * typeDeclarationToken once a type is parsed. Returns opQUEST for a lone "?", which still gets a
   * node plus an error. Returns EMPTY_INPUT, with the marker dropped, when nothing matched.
   */
  public static IElementType parseType(PhpPsiBuilder builder, @NotNull IElementType typeDeclarationToken) {
    final PsiBuilder.Marker typeDeclaration = builder.mark();
    final boolean isNullableType = builder.compareAndEat(opQUEST);

    final int numberOfClassReferences = ListParsingHelper.parseDelimitedExpressionWithLeadExpr(
      builder, parseSimpleType(builder), b -> {
        // A "?" before a later union member is consumed without a node of its own.
        b.compareAndEat(opQUEST);
        return parseSimpleType(b);
      }, opBIT_OR, false, false);
    if (numberOfClassReferences == 0) {
      if (isNullableType) {
        typeDeclaration.done(typeDeclarationToken);
        builder.error(PhpParserErrors.expected(PhpBundle.message("type")));
        // Completing the node keeps the consumed "?" attached to a type element.
        return opQUEST;
      }
      typeDeclaration.drop();
      return PhpElementTypes.EMPTY_INPUT;
    }
    // a trailing "|" without a following type is an error
    if (numberOfClassReferences > 0 && builder.compareAndEat(opBIT_OR)) {
      builder.error(PhpParserErrors.expected(PhpBundle.message("type")));
    }
    typeDeclaration.done(typeDeclarationToken);
    return typeDeclarationToken;
  }

  public static IElementType parseSimpleType(PhpPsiBuilder builder) {
    IElementType classReference;
    if (builder.compare(kwARRAY) || builder.compare(kwCALLABLE)) {
      final PsiBuilder.Marker mark = builder.mark();
      builder.advanceLexer();
      mark.done(PhpElementTypes.CLASS_REFERENCE);
      classReference = PhpElementTypes.CLASS_REFERENCE;
    }
    else {
      classReference = ClassReference.parse(builder);
    }

    // Consumes any number of bracket pairs after the type, so "int[][]" ends up as one simple
    // type.
    parseBrackets(builder);
    return classReference;
  }

  private static void parseBrackets(@NotNull PhpPsiBuilder builder) {
    for (;;) {
      final PsiBuilder.Marker brackets = builder.mark();
      if (builder.compareAndEat(chLBRACKET)) {
        if (!builder.compareAndEat(chRBRACKET)) {
          // A "[" without a closing "]" is wrapped in an error element and the loop goes on. For
          // "int[x" the "[" is flagged and the loop stops at "x".
          final PsiBuilder.Marker rawBrackets = brackets.precede();
          rawBrackets.error(PhpParserErrors.unexpected(chLBRACKET));
        }
        brackets.drop();
        continue;
      }

      brackets.drop();
      break;
    }
  }

  /**
   * Null gives false.
   */
  public static boolean isTypeDeclaration(@Nullable IElementType elementType) {
    return elementType == PhpElementTypes.PARAMETER_TYPE ||
           elementType == PhpElementTypes.RETURN_TYPE ||
           elementType == PhpElementTypes.FIELD_TYPE;
  }
}
