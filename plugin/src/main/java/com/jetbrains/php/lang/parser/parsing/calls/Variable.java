package com.jetbrains.php.lang.parser.parsing.calls;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.Namespace;
import com.jetbrains.php.lang.parser.parsing.classes.ClassReference;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;

/**
 * Variables and the chains built on them: $a, $$a, ${expr}, names that call or refer to constants,
 * and what follows them: ->member, ?->member, ::member, [index], {index} and (arguments).
 * <p>
 * Like the call parser, these methods leave the outermost node to the caller: the caller opens a
 * marker before and closes it with the type answered (EMPTY_INPUT when nothing was parsed); the
 * inner links of a chain are closed here.
 */
public final class Variable {
  /** What an old style {index} may follow: a variable, an index or a field ($s{0}, $s[0]{1}, $o->s{0}, A::$s{0}). */
  private static final TokenSet BRACE_INDEXED =
    TokenSet.create(PhpStubElementTypes.VARIABLE, PhpElementTypes.ARRAY_ACCESS_EXPRESSION, PhpElementTypes.FIELD_REFERENCE);

  private Variable() {
  }

  public static IElementType parse(PhpPsiBuilder builder) {
    PsiBuilder.Marker chain = builder.mark();
    IElementType result = parseBase(builder);
    if (result == PhpElementTypes.EMPTY_INPUT) {
      chain.drop();
      return result;
    }
    return parsePostfix(builder, chain, result);
  }

  /**
   * The links that may follow an already parsed operand whose node the marker opens; the marker is
   * used up and the type of the outermost link answered for the caller's marker.
   */
  public static IElementType parsePostfix(PhpPsiBuilder builder, PsiBuilder.Marker chain, IElementType result) {
    while (true) {
      if (builder.compareArrowOrNullsafeArrow()) {
        chain.done(result);
        chain = chain.precede();
        builder.compareAndEat(PhpTokenTypes.opQUEST);
        builder.advanceLexer();
        parseMemberName(builder);
        result = builder.compare(PhpTokenTypes.chLPAREN)
                 ? Function.parseFunctionCallParamListOrCallable(builder, false)
                 : PhpElementTypes.FIELD_REFERENCE;
      }
      else if (builder.compare(PhpTokenTypes.SCOPE_RESOLUTION)) {
        chain.done(result);
        chain = chain.precede();
        builder.advanceLexer();
        result = parseStaticMember(builder);
      }
      else if (builder.compare(PhpTokenTypes.chLBRACKET) || builder.compare(PhpTokenTypes.chLBRACE) && BRACE_INDEXED.contains(result)) {
        chain.done(result);
        chain = chain.precede();
        result = parseArrayDeref(builder);
      }
      else if (builder.compare(PhpTokenTypes.chLPAREN)) {
        chain.done(result);
        chain = chain.precede();
        result = Function.parseFunctionCallParamListOrCallable(builder, true);
      }
      else {
        break;
      }
    }
    chain.drop();
    return result;
  }

  private static void parseMemberName(PhpPsiBuilder builder) {
    if (builder.compare(PhpTokenTypes.tsKEYWORDS)) {
      builder.remapToIdentifier();
    }
    if (builder.compareAndEat(PhpTokenTypes.IDENTIFIER)) return;
    if (builder.compare(PhpTokenTypes.VARIABLE) || builder.compare(PhpTokenTypes.DOLLAR)) {
      PsiBuilder.Marker name = builder.mark();
      name.done(parseVariableWithoutObjects(builder));
      return;
    }
    if (builder.compareAndEat(PhpTokenTypes.chLBRACE)) {
      if (Expression.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
        builder.error(PhpParserErrors.getExpressionExpectedMessage());
      }
      builder.match(PhpTokenTypes.chRBRACE);
      return;
    }
    builder.error(PhpParserErrors.expected(PhpTokenTypes.IDENTIFIER));
  }

  /** What follows "::": a method call, a static field, a class constant or "class". */
  private static IElementType parseStaticMember(PhpPsiBuilder builder) {
    if (builder.compare(PhpTokenTypes.VARIABLE) || builder.compare(PhpTokenTypes.DOLLAR)) {
      parseSimpleVariable(builder);
      return builder.compare(PhpTokenTypes.chLPAREN)
             ? Function.parseFunctionCallParamListOrCallable(builder, false)
             : PhpElementTypes.FIELD_REFERENCE;
    }
    if (builder.compare(PhpTokenTypes.tsKEYWORDS) && !builder.compare(PhpTokenTypes.kwCLASS)) {
      builder.remapToIdentifier();
    }
    if (builder.compareAndEat(PhpTokenTypes.IDENTIFIER) || builder.compareAndEat(PhpTokenTypes.kwCLASS)) {
      return builder.compare(PhpTokenTypes.chLPAREN)
             ? Function.parseFunctionCallParamListOrCallable(builder, false)
             : PhpElementTypes.CLASS_CONSTANT_REFERENCE;
    }
    if (builder.compareAndEat(PhpTokenTypes.chLBRACE)) {
      if (Expression.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
        builder.error(PhpParserErrors.getExpressionExpectedMessage());
      }
      builder.match(PhpTokenTypes.chRBRACE);
      return builder.compare(PhpTokenTypes.chLPAREN)
             ? Function.parseFunctionCallParamListOrCallable(builder, false)
             : PhpElementTypes.CLASS_CONSTANT_REFERENCE;
    }
    builder.error(PhpParserErrors.expected(PhpTokenTypes.IDENTIFIER));
    return PhpElementTypes.CLASS_CONSTANT_REFERENCE;
  }

  /** The start of a chain: a variable, a call, a static member or a constant. */
  private static IElementType parseBase(PhpPsiBuilder builder) {
    if (builder.compare(PhpTokenTypes.VARIABLE) || builder.compare(PhpTokenTypes.DOLLAR) || builder.compare(PhpTokenTypes.DOLLAR_LBRACE)) {
      return parseSimpleVariable(builder);
    }
    if (!builder.compare(PhpTokenTypes.IDENTIFIER) && !builder.compare(PhpTokenTypes.NAMESPACE_RESOLUTION) &&
        !builder.compare(PhpTokenTypes.kwNAMESPACE) && !builder.compare(PhpTokenTypes.kwSTATIC)) {
      return PhpElementTypes.EMPTY_INPUT;
    }
    // Name::$field and Name::CONST are not calls; they are told apart before the call parser runs.
    PsiBuilder.Marker probe = builder.mark();
    if (ClassReference.parse(builder) != PhpElementTypes.EMPTY_INPUT && builder.compareAndEat(PhpTokenTypes.SCOPE_RESOLUTION)) {
      IElementType member = builder.getTokenType();
      boolean call = builder.lookAhead() == PhpTokenTypes.chLPAREN;
      probe.rollbackTo();
      if (!call || member == PhpTokenTypes.chLBRACE) {
        ClassReference.parse(builder);
        builder.advanceLexer();
        return parseStaticMember(builder);
      }
      return Function.parse(builder);
    }
    probe.rollbackTo();
    IElementType result = Function.parse(builder);
    if (result != PhpElementTypes.EMPTY_INPUT) {
      return result;
    }
    // a constant: an optionally qualified name
    PsiBuilder.Marker constant = builder.mark();
    Namespace.parseReference(builder);
    if (builder.compareAndEat(PhpTokenTypes.IDENTIFIER)) {
      constant.drop();
      return PhpElementTypes.CONSTANT_REF;
    }
    constant.rollbackTo();
    return PhpElementTypes.EMPTY_INPUT;
  }

  private static IElementType parseSimpleVariable(PhpPsiBuilder builder) {
    if (builder.compareAndEat(PhpTokenTypes.VARIABLE)) {
      return PhpStubElementTypes.VARIABLE;
    }
    if (builder.compareAndEat(PhpTokenTypes.DOLLAR_LBRACE)) {
      if (builder.compare(PhpTokenTypes.VARIABLE_NAME)) {
        // "${name}" in a string names the variable; in "${name[index]}" the variable is a node of its own
        PsiBuilder.Marker name = builder.mark();
        builder.advanceLexer();
        IElementType result = PhpStubElementTypes.VARIABLE;
        if (builder.compare(PhpTokenTypes.chLBRACKET)) {
          name.done(result);
          result = parseArrayDeref(builder);
        }
        else {
          name.drop();
        }
        builder.match(PhpTokenTypes.chRBRACE);
        return result;
      }
      if (Expression.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
        builder.error(PhpParserErrors.getExpressionExpectedMessage());
      }
      builder.match(PhpTokenTypes.chRBRACE);
      return PhpStubElementTypes.VARIABLE;
    }
    if (builder.compareAndEat(PhpTokenTypes.DOLLAR)) {
      if (builder.compareAndEat(PhpTokenTypes.chLBRACE)) {
        if (Expression.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
          builder.error(PhpParserErrors.getExpressionExpectedMessage());
        }
        builder.match(PhpTokenTypes.chRBRACE);
        return PhpStubElementTypes.VARIABLE;
      }
      // $$name: the inner variable is a node of its own
      PsiBuilder.Marker inner = builder.mark();
      IElementType innerType = parseSimpleVariable(builder);
      if (innerType == PhpElementTypes.EMPTY_INPUT) {
        inner.drop();
        builder.error(PhpParserErrors.expected(PhpTokenTypes.VARIABLE));
      }
      else {
        inner.done(innerType);
      }
      return PhpStubElementTypes.VARIABLE;
    }
    return PhpElementTypes.EMPTY_INPUT;
  }

  /** A variable with the indexes that follow it, and nothing else of a chain. */
  public static IElementType parseVariableWithoutObjects(PhpPsiBuilder builder) {
    PsiBuilder.Marker chain = builder.mark();
    IElementType result = parseSimpleVariable(builder);
    if (result == PhpElementTypes.EMPTY_INPUT) {
      chain.drop();
      return result;
    }
    while (builder.compare(PhpTokenTypes.chLBRACKET) || builder.compare(PhpTokenTypes.chLBRACE)) {
      chain.done(result);
      chain = chain.precede();
      result = parseArrayDeref(builder);
    }
    chain.drop();
    return result;
  }

  /** A variable inside a string, "$a" or "$a[index]": a brace after it is the string's own. */
  public static IElementType parseStringVariable(PhpPsiBuilder builder) {
    PsiBuilder.Marker chain = builder.mark();
    IElementType result = parseSimpleVariable(builder);
    if (result != PhpElementTypes.EMPTY_INPUT && builder.compare(PhpTokenTypes.chLBRACKET)) {
      chain.done(result);
      chain = chain.precede();
      result = parseArrayDeref(builder);
    }
    chain.drop();
    return result;
  }

  /**
   * The variable after "Name::": when indexes follow it, the member so far is closed on the given
   * marker as the given type and the type of the indexing is answered; otherwise VARIABLE.
   */
  public static IElementType parseVariableWithoutObjects(PhpPsiBuilder builder, PsiBuilder.Marker member, IElementType memberType) {
    IElementType result = parseSimpleVariable(builder);
    if (result == PhpElementTypes.EMPTY_INPUT || !builder.compare(PhpTokenTypes.chLBRACKET) && !builder.compare(PhpTokenTypes.chLBRACE)) {
      return result;
    }
    member.done(memberType);
    PsiBuilder.Marker chain = member.precede();
    result = parseArrayDeref(builder);
    while (builder.compare(PhpTokenTypes.chLBRACKET) || builder.compare(PhpTokenTypes.chLBRACE)) {
      chain.done(result);
      chain = chain.precede();
      result = parseArrayDeref(builder);
    }
    chain.drop();
    return result;
  }

  /** One index, [expr] or {expr}, with the expression as ARRAY_INDEX; "[]" appends and has none. */
  public static IElementType parseArrayDeref(PhpPsiBuilder builder) {
    IElementType closing;
    if (builder.compareAndEat(PhpTokenTypes.chLBRACKET)) {
      closing = PhpTokenTypes.chRBRACKET;
    }
    else if (builder.compareAndEat(PhpTokenTypes.chLBRACE)) {
      closing = PhpTokenTypes.chRBRACE;
    }
    else {
      return PhpElementTypes.EMPTY_INPUT;
    }
    PsiBuilder.Marker index = builder.mark();
    if (Expression.parse(builder) != PhpElementTypes.EMPTY_INPUT) {
      index.done(PhpElementTypes.ARRAY_INDEX);
    }
    else {
      index.drop();
    }
    builder.match(closing);
    return PhpElementTypes.ARRAY_ACCESS_EXPRESSION;
  }
}
