/*
 * Parses `new` followed by a class name, optional array dereferences and an optional argument
 * list. It opens no marker of its own and reports only NEW_EXPRESSION, or EMPTY_INPUT when `new`
 * is absent.
 */
package com.jetbrains.php.lang.parser.parsing.expressions.primary;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.calls.Function;
import com.jetbrains.php.lang.parser.parsing.calls.Variable;
import com.jetbrains.php.lang.parser.parsing.classes.ClassReference;

/**
 * @noinspection ALL
 */
public class NewExpression implements PhpTokenTypes {

  public static IElementType parse(final PhpPsiBuilder builder) {
    if (builder.compareAndEat(kwNEW)) {
      final IElementType result = ClassReference.parseClassNameReference(builder);
      // A missing class name is reported but parsing continues, so `new ()` still yields
      // NEW_EXPRESSION.
      if (result == PhpElementTypes.EMPTY_INPUT) {
        builder.error(PhpParserErrors.expected("class name"));
      }

      Variable.parseArrayDeref(builder);
      if (builder.compare(chLPAREN)) {
        Function.parseFunctionCallParameterList(builder);
      }
      return PhpElementTypes.NEW_EXPRESSION;
    }
    return PhpElementTypes.EMPTY_INPUT;
  }
}
