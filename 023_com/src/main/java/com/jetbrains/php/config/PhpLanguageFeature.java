/*
 * Defines the fixed set of PHP language features that the plugin can report as unsupported, each
 * paired with a localized error message. The message is looked up in PhpBundle once for each
 * constant, when the enum class is first initialized, and kept in a final field.
 * getNotSupportedErrorMessage hands that stored text back without another bundle lookup. toString
 * embeds the same text rather than the constant name.
 */
package com.jetbrains.php.config;

import com.jetbrains.php.PhpBundle;

import org.jetbrains.annotations.NotNull;

public enum PhpLanguageFeature {
  /**
   * Each constant passes the bundle text for its own key to the constructor, so the message a user
   * sees depends on the bundle entry and not on the constant name.
   */
  VAR_BREAK_ARGUMENT(PhpBundle.message("PhpLanguageFeature.var.break.argument.not.supported")),
  VAR_BREAK_ZERO_ARGUMENT(PhpBundle.message("PhpLanguageFeature.var.break.zero.argument.not.supported")),
  VAR_CONTINUE_ARGUMENT(PhpBundle.message("PhpLanguageFeature.var.continue.not.supported")),
  VAR_CONTINUE_ZERO_ARGUMENT(PhpBundle.message("PhpLanguageFeature.var.continue.zero.not.supported")),
  CALL_TIME_PASS_BY_REFERENCE(PhpBundle.message("PhpLanguageFeature.call.time.pass.by.reference.not.supported")),
  TRAITS(PhpBundle.message("PhpLanguageFeature.traits.not.supported")),
  SHORT_ARRAY_SYNTAX(PhpBundle.message("PhpLanguageFeature.short.array.syntax.not.supported")),
  ARRAY_DEREFERENCING(PhpBundle.message("PhpLanguageFeature.array.dereferencing.not.supported")),
  CLASS_MEMBER_ACCESS_ON_INSTANTIATION(PhpBundle.message("PhpLanguageFeature.class.member.access.on.instantiation.not.supported")),
  THIS_IN_CLOSURE(PhpBundle.message("PhpLanguageFeature.this.in.closure.not.supported")),
  SELF_IN_CLOSURE(PhpBundle.message("PhpLanguageFeature.self.in.closure.not.supported")),
  PARENT_IN_CLOSURE(PhpBundle.message("PhpLanguageFeature.parent.in.closure.not.supported")),
  STATIC_IN_CLOSURE(PhpBundle.message("PhpLanguageFeature.static.in.closure.not.supported")),
  BINARY_LITERAL(PhpBundle.message("PhpLanguageFeature.binary.literal.not.supported")),
  LITERAL_IN_STATIC_CALL(PhpBundle.message("PhpLanguageFeature.literal.in.static.call.not.supported")),
  BUILT_IN_WEB_SERVER(PhpBundle.message("PhpLanguageFeature.built.in.web.server")),
  FINALLY(PhpBundle.message("PhpLanguageFeature.finally.not.supported")),
  GENERATORS(PhpBundle.message("PhpLanguageFeature.generators.not.supported")),
  FOREACH_LIST(PhpBundle.message("PhpLanguageFeature.foreach.list.not.supported")),
  EMPTY_ANY_EXPRESSION(PhpBundle.message("PhpLanguageFeature.empty.any.expression.not.supported")),
  IMMEDIATE_DEREFERENCING(PhpBundle.message("PhpLanguageFeature.immediate.dereferencing.not.supported")),
  CLASS_NAME_CONST(PhpBundle.message("PhpLanguageFeature.class.name.const.not.supported")),
  /**
   * From here on the keys no longer carry the "not.supported" suffix, but they are stored and
   * returned exactly like the earlier ones.
   */
  CONSTANT_SCALAR_EXPRESSIONS(PhpBundle.message("PhpLanguageFeature.constant.scalar.expressions")),
  VARIADIC_FUNCTIONS(PhpBundle.message("PhpLanguageFeature.variadic.functions")),
  ARGUMENT_UNPACKING(PhpBundle.message("PhpLanguageFeature.argument.unpacking")),
  EXPONENTIATION(PhpBundle.message("PhpLanguageFeature.exponentiation")),
  USE_FUNCTION_AND_CONST(PhpBundle.message("PhpLanguageFeature.use.function.and.const")),
  RETURN_TYPES(PhpBundle.message("PhpLanguageFeature.return.types")),
  SCALAR_TYPE_HINTS(PhpBundle.message("PhpLanguageFeature.scalar.type.hints")),
  SPACESHIP_OPERATOR(PhpBundle.message("PhpLanguageFeature.spaceship.operator")),
  COALESCE_OPERATOR(PhpBundle.message("PhpLanguageFeature.coalesce.operator")),
  GROUPED_USE(PhpBundle.message("PhpLanguageFeature.grouped.use")),
  KEYWORD_NAMES(PhpBundle.message("PhpLanguageFeature.keyword.names")),
  UNIFORM_VARIABLE_SYNTAX(PhpBundle.message("PhpLanguageFeature.uniform.variable.syntax")),
  ANONYMOUS_CLASSES(PhpBundle.message("PhpLanguageFeature.anonymous.classes")),
  RETURN_VOID(PhpBundle.message("PhpLanguageFeature.return.void")),
  NULLABLES(PhpBundle.message("PhpLanguageFeature.nullables")),
  ITERABLE_TYPE_HINT(PhpBundle.message("PhpLanguageFeature.iterable.type.hint")),
  CATCH_MULTIPLE(PhpBundle.message("PhpLanguageFeature.catch.multiple")),
  CLASS_CONSTANT_VISIBILITY(PhpBundle.message("PhpLanguageFeature.class.constant.visibility")),
  LIST_KEYS(PhpBundle.message("PhpLanguageFeature.list.keys")),
  LIST_ASSIGN(PhpBundle.message("PhpLanguageFeature.list.assign")),
  OBJECT_TYPE_HINT(PhpBundle.message("PhpLanguageFeature.object.type.hint")),
  /**
   * Declaration order fixes ordinal(), compareTo and EnumSet iteration order, so a new constant
   * goes after this one, with a comma added here. Renaming a constant also changes the usage key
   * that the statistics collector derives from name().
   */
  ABSTRACT_FUNCTION_OVERRIDE(PhpBundle.message("PhpLanguageFeature.abstract.function.override"))
  ;

  /**
   * Holds the already-localized text, so it stays fixed for the life of the constant even if the
   * bundle could later give different text.
   */
  @NotNull
  private final String myNotSupportedErrorMessage;

  /**
   * An enum constructor is implicitly private and runs only for the constants declared above, once
   * each.
   */
  PhpLanguageFeature(@NotNull String notSupportedErrorMessage) {
    myNotSupportedErrorMessage = notSupportedErrorMessage;
  }

  @NotNull
  public String getNotSupportedErrorMessage() {
    // Returns the cached string and does not look the key up in the bundle again.
    return myNotSupportedErrorMessage;
  }

  @Override
  public String toString() {
    // Replaces the default toString(), which would return the constant name. For TRAITS the result
    // is "PhpLanguageFeature{" followed by its message and "}", so code that needs the identifier
    // must call name().
    return "PhpLanguageFeature{" + myNotSupportedErrorMessage + '}';
  }
}
