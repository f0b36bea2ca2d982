/*
 * Parses the part of a new expression after the keyword: an anonymous class, a parenthesized class
 * expression or a class name reference, then optional arguments. subParseWithoutArguments reports
 * through its Optional: empty means go on to arguments, EMPTY_INPUT means the form is rejected,
 * and any other value is the anonymous class type. parse consumes new outright.
 * tryParseAnonymousClassOrWithArguments marks before new and rolls back unless an anonymous class
 * or an argument list follows.
 */
package com.jetbrains.php.lang.parser.parsing.expressions.primary;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpFrontBackBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.calls.Function;
import com.jetbrains.php.lang.parser.parsing.calls.Variable;
import com.jetbrains.php.lang.parser.parsing.classes.ClassDeclaration;
import com.jetbrains.php.lang.parser.parsing.classes.ClassReference;
import com.jetbrains.php.lang.parser.parsing.expressions.PrimaryExpression;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public final class NewExpression {

  public static IElementType parse(PhpPsiBuilder builder) {
    if (builder.compareAndEat(PhpTokenTypes.kwNEW)) {
      return parseNewExpression(builder);
    }
    return PhpElementTypes.EMPTY_INPUT;
  }

  /**
   * Parses `new` followed by an anonymous class or by a class reference with arguments; rolls back otherwise.
   */
  public static IElementType tryParseAnonymousClassOrWithArguments(PhpPsiBuilder builder) {
    PsiBuilder.Marker newMark = builder.mark();
    if (builder.compareAndEat(PhpTokenTypes.kwNEW)) {
      return tryParseNewExpressionWithAnonymousClassOrArguments(builder, newMark);
    }
    newMark.rollbackTo();
    return PhpElementTypes.EMPTY_INPUT;
  }

  @NotNull
  private static IElementType parseNewExpression(PhpPsiBuilder builder) {
    Optional<IElementType> result = subParseWithoutArguments(builder);
    if (result.isPresent()) {
      // A present value is the anonymous class, which completes the expression, or EMPTY_INPUT for
      // a rejected form; nothing is rolled back here, so new stays consumed.
      return result.get() == PhpStubElementTypes.CLASS ? PhpElementTypes.NEW_EXPRESSION : PhpElementTypes.EMPTY_INPUT;
    }
    // Arguments are optional on this path: new Foo without parentheses still returns
    // NEW_EXPRESSION.
    if (builder.compare(PhpTokenTypes.chLPAREN)) {
      Function.parseFunctionCallParameterList(builder);
    }
    return PhpElementTypes.NEW_EXPRESSION;

  }

  private static IElementType tryParseNewExpressionWithAnonymousClassOrArguments(PhpPsiBuilder builder, PsiBuilder.Marker newMark) {
    Optional<IElementType> result = subParseWithoutArguments(builder);
    if (result.isPresent()) {
      return handleSubParseResult(result.get(), newMark);
    }
    // Without an argument list this variant gives up, so new Foo is rolled back to before new,
    // while new Foo(1) is kept.
    if (!builder.compare(PhpTokenTypes.chLPAREN)) {
      newMark.rollbackTo();
      return PhpElementTypes.EMPTY_INPUT;
    }
    Function.parseFunctionCallParameterList(builder);
    newMark.drop();
    return PhpElementTypes.NEW_EXPRESSION;
  }

  private static Optional<IElementType> subParseWithoutArguments(PhpPsiBuilder builder) {
    IElementType anonymousClass = ClassDeclaration.parseClass(builder, true);
    if (anonymousClass != PhpElementTypes.EMPTY_INPUT) {
      return Optional.of(anonymousClass);
    }
    // new (expression): the class name is computed
    if (builder.compare(PhpTokenTypes.chLPAREN)) {
      // Opened before parseParens so that the node, closed with the type parseParens returns,
      // covers the parentheses.
      PsiBuilder.Marker parens = builder.mark();
      parens.done(PrimaryExpression.parseParens(builder));
      return Optional.empty();
    }

    IElementType result = ClassReference.parseClassNameReference(builder);
    if (result == PhpElementTypes.EMPTY_INPUT) {
      // The error is reported but parsing continues, and this path still ends with an empty
      // Optional.
      builder.error(PhpParserErrors.expected(PhpFrontBackBundle.message("class.name")));
    }

    // A class constant reference after new is rejected by returning Optional.of(EMPTY_INPUT).
    if (result == PhpElementTypes.CLASS_CONSTANT_REFERENCE) {
      return Optional.of(PhpElementTypes.EMPTY_INPUT);
    }

    // A CLASS_REFERENCE followed by an array dereference is rejected after the first dereference;
    // for any other result, every dereference is consumed before returning empty.
    while (Variable.parseArrayDeref(builder) != PhpElementTypes.EMPTY_INPUT) {
      if (result == PhpElementTypes.CLASS_REFERENCE) {
        return Optional.of(PhpElementTypes.EMPTY_INPUT);
      }
    }
    return Optional.empty();
  }

  private static IElementType handleSubParseResult(IElementType result, PsiBuilder.Marker marker) {
    // Only an anonymous class keeps the consumed tokens; any other present result restores the
    // position before new.
    if (result == PhpStubElementTypes.CLASS) {
      marker.drop();
      return PhpElementTypes.NEW_EXPRESSION;
    }
    marker.rollbackTo();
    return PhpElementTypes.EMPTY_INPUT;
  }

}
