/*
 * Parses PHP constant-level expressions: class constant references, signed values, array literals
 * in array(...) or [...] form, namespaced constant names, and plain literals such as numbers,
 * quoted strings with optional indexing, and heredocs. parse tries these forms in a fixed order on
 * one outer marker, then completes, drops or rewinds that marker depending on which form matched.
 * parseCommonScalar builds only the leaf literals and is also callable on its own.
 */
package com.jetbrains.php.lang.parser.parsing.expressions;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.Namespace;
import com.jetbrains.php.lang.parser.parsing.classes.StaticClassConstant;

public class StaticScalar {
  /**
   * Opening quote, body and closing quote tokens of a quoted string; the body is optional, so an
   * empty string is just a start and an end token.
   */
  public final static TokenSet STRING_START = TokenSet.create(PhpTokenTypes.chLSINGLE_QUOTE, PhpTokenTypes.chLDOUBLE_QUOTE);
  public final static TokenSet STRING_BODY = TokenSet.create(PhpTokenTypes.STRING_LITERAL, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE);
  public final static TokenSet STRING_END = TokenSet.create(PhpTokenTypes.chRSINGLE_QUOTE, PhpTokenTypes.chRDOUBLE_QUOTE);

  public static IElementType parse(PhpPsiBuilder builder) {
    PsiBuilder.Marker staticScalar = builder.mark();
    // The class-constant form is tried first; when it builds a node, the outer marker is dropped
    // below because that call made its own node.
    IElementType result = StaticClassConstant.parse(builder);

    if (result == PhpElementTypes.EMPTY_INPUT) {
      // A leading sign wraps whatever static scalar follows it, so -5 becomes a STATIC_SCALAR node
      // holding the NUMBER node.
      if (builder.compareAndEat(PhpTokenTypes.opPLUS) || builder.compareAndEat(PhpTokenTypes.opMINUS)) {
        parse(builder);
        staticScalar.done(PhpElementTypes.STATIC_SCALAR);
        result = PhpElementTypes.STATIC_SCALAR;
      }
      else if (builder.compare(PhpTokenTypes.kwARRAY) || builder.compare(PhpTokenTypes.chLBRACKET)) {
        // Eating the keyword decides which bracket pair is expected: array( ... ) or [ ... ].
        boolean longSyntax = builder.compareAndEat(PhpTokenTypes.kwARRAY);

        if (longSyntax) {
          builder.match(PhpTokenTypes.chLPAREN);
        }
        else {
          builder.match(PhpTokenTypes.chLBRACKET);
        }

        StaticArrayPairList.parse(builder);

        if (longSyntax) {
          builder.match(PhpTokenTypes.chRPAREN);
        }
        else {
          builder.match(PhpTokenTypes.chRBRACKET);
        }

        staticScalar.done(PhpElementTypes.ARRAY_CREATION_EXPRESSION);
        result = PhpElementTypes.ARRAY_CREATION_EXPRESSION;
      }
      else if (Namespace.parseReference(builder) != null && builder.compareAndEat(PhpTokenTypes.IDENTIFIER)) {
        staticScalar.done(PhpElementTypes.CONSTANT_REF);
        result = PhpElementTypes.CONSTANT_REF;
      }
      else {
        result = parseCommonScalar(builder);
        if (result != PhpElementTypes.EMPTY_INPUT) {
          // The marker is dropped only when a literal matched; otherwise it stays open so the
          // rollback below can rewind it.
          staticScalar.drop();
        }
      }
    }
    else {
      staticScalar.drop();
    }

    if (result == PhpElementTypes.EMPTY_INPUT) {
      // Rewinding undoes any tokens a failed namespace attempt consumed, leaving the builder where
      // this call started.
      staticScalar.rollbackTo();
    }
    return result;
  }

  public static IElementType parseCommonScalar(PhpPsiBuilder builder) {
    if (builder.compare(PhpTokenTypes.tsCOMMON_SCALARS)) {
      PsiBuilder.Marker scalar = builder.mark();
      IElementType type = builder.getTokenType();
      // The token kind is read before advancing so it can choose the node type below.
      builder.advanceLexer();

      if (PhpTokenTypes.tsNUMBERS.contains(type)) {
        scalar.done(PhpElementTypes.NUMBER);
      }
      else if (STRING_START.contains(type)) {
        builder.compareAndEat(STRING_BODY);
        builder.match(STRING_END);
        scalar.done(PhpElementTypes.STRING);

        // Each trailing [expr] wraps the previous node via precede, so 'ab'[0][1] nests two
        // ARRAY_ACCESS_EXPRESSION nodes with the STRING innermost.
        while (builder.compareAndEat(PhpTokenTypes.chLBRACKET)) {
          scalar = scalar.precede();
          PsiBuilder.Marker index = builder.mark();
          IElementType result = Expression.parse(builder);

          if (result == PhpElementTypes.EMPTY_INPUT) {
            // An empty index still gets an ARRAY_INDEX node, with an error attached to it.
            builder.error(PhpParserErrors.expected("array index"));
          }

          index.done(PhpElementTypes.ARRAY_INDEX);

          builder.match(PhpTokenTypes.chRBRACKET);
          scalar.done(PhpElementTypes.ARRAY_ACCESS_EXPRESSION);
        }
      }
      else {
       scalar.done(PhpElementTypes.CONSTANT_REF);
      }
      // Every leaf kind in this branch reports COMMON_SCALAR to the caller, whatever node type was
      // built.
      return PhpElementTypes.COMMON_SCALAR;
    }
    if (builder.compare(PhpTokenTypes.HEREDOC_START)) {
      final PsiBuilder.Marker pointer = builder.mark();
      builder.advanceLexer();
      // Heredoc contents are optional, so an empty heredoc is just its start and end tokens.
      builder.compareAndEat(PhpTokenTypes.HEREDOC_CONTENTS);
      builder.match(PhpTokenTypes.HEREDOC_END);
      pointer.done(PhpElementTypes.HEREDOC);
      return PhpElementTypes.HEREDOC;
    }

    return PhpElementTypes.EMPTY_INPUT;
  }
}
