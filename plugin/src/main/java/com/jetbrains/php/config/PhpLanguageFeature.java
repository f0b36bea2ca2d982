/*
 * Lists PHP language features that the plugin checks per project, each paired with a localized
 * message for code that uses the feature when it is unavailable. Each constant resolves its
 * message through PhpFrontBackBundle once, when the enum class initializes, and keeps the string
 * in a final field. isSupported connects a constant to a project: it fetches the project's
 * PhpProjectSharedConfiguration service and asks the configured language level whether it has that
 * constant. Callers can use getNotSupportedErrorMessage to report a failed check.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpFrontBackBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * Each constant is a singleton, so the message strings are computed once per class load and shared
 * by every caller. Moving a constant changes its ordinal() and its place in values(), so add new
 * constants without disturbing the existing order unless that is intended.
 */
public enum PhpLanguageFeature {
    /**
     * The only constant that uses the no-argument constructor, so its message is the empty string
     * rather than a bundle lookup; callers that show getNotSupportedErrorMessage to users get
     * nothing readable for this one.
     */
    DOC_TEMPLATE_TAG,
    /**
     * Every message argument is evaluated during enum initialization, so a key missing from the
     * bundle shows up as soon as any constant is first touched, not when the message is later
     * shown.
     */
    VAR_BREAK_ARGUMENT(PhpFrontBackBundle.message("PhpLanguageFeature.var.break.argument.not.supported")),
    VAR_BREAK_ZERO_ARGUMENT(PhpFrontBackBundle.message("PhpLanguageFeature.var.break.zero.argument.not.supported")),
    VAR_CONTINUE_ARGUMENT(PhpFrontBackBundle.message("PhpLanguageFeature.var.continue.not.supported")),
    VAR_CONTINUE_ZERO_ARGUMENT(PhpFrontBackBundle.message("PhpLanguageFeature.var.continue.zero.not.supported")),
    CALL_TIME_PASS_BY_REFERENCE(PhpFrontBackBundle.message("PhpLanguageFeature.call.time.pass.by.reference.not.supported")),
    TRAITS(PhpFrontBackBundle.message("PhpLanguageFeature.traits.not.supported")),
    SHORT_ARRAY_SYNTAX(PhpFrontBackBundle.message("PhpLanguageFeature.short.array.syntax.not.supported")),
    ARRAY_DEREFERENCING(PhpFrontBackBundle.message("PhpLanguageFeature.array.dereferencing.not.supported")),
    CLASS_MEMBER_ACCESS_ON_INSTANTIATION(PhpFrontBackBundle.message("PhpLanguageFeature.class.member.access.on.instantiation.not.supported")),
    THIS_IN_CLOSURE(PhpFrontBackBundle.message("PhpLanguageFeature.this.in.closure.not.supported")),
    SELF_IN_CLOSURE(PhpFrontBackBundle.message("PhpLanguageFeature.self.in.closure.not.supported")),
    PARENT_IN_CLOSURE(PhpFrontBackBundle.message("PhpLanguageFeature.parent.in.closure.not.supported")),
    STATIC_IN_CLOSURE(PhpFrontBackBundle.message("PhpLanguageFeature.static.in.closure.not.supported")),
    BINARY_LITERAL(PhpFrontBackBundle.message("PhpLanguageFeature.binary.literal.not.supported")),
    LITERAL_IN_STATIC_CALL(PhpFrontBackBundle.message("PhpLanguageFeature.literal.in.static.call.not.supported")),
    /**
     * Unlike the earlier constants, this key and most keys from here on drop the ".not.supported"
     * suffix; the constructor stores whatever the bundle returns, so the wording comes entirely
     * from the bundle.
     */
    BUILT_IN_WEB_SERVER(PhpFrontBackBundle.message("PhpLanguageFeature.built.in.web.server")),
    FINALLY(PhpFrontBackBundle.message("PhpLanguageFeature.finally.not.supported")),
    GENERATORS(PhpFrontBackBundle.message("PhpLanguageFeature.generators.not.supported")),
    FOREACH_LIST(PhpFrontBackBundle.message("PhpLanguageFeature.foreach.list.not.supported")),
    EMPTY_ANY_EXPRESSION(PhpFrontBackBundle.message("PhpLanguageFeature.empty.any.expression.not.supported")),
    IMMEDIATE_DEREFERENCING(PhpFrontBackBundle.message("PhpLanguageFeature.immediate.dereferencing.not.supported")),
    CLASS_NAME_CONST(PhpFrontBackBundle.message("PhpLanguageFeature.class.name.const.not.supported")),
    CONSTANT_SCALAR_EXPRESSIONS(PhpFrontBackBundle.message("PhpLanguageFeature.constant.scalar.expressions")),
    VARIADIC_FUNCTIONS(PhpFrontBackBundle.message("PhpLanguageFeature.variadic.functions")),
    ARGUMENT_UNPACKING(PhpFrontBackBundle.message("PhpLanguageFeature.argument.unpacking")),
    EXPONENTIATION(PhpFrontBackBundle.message("PhpLanguageFeature.exponentiation")),
    USE_FUNCTION_AND_CONST(PhpFrontBackBundle.message("PhpLanguageFeature.use.function.and.const")),
    RETURN_TYPES(PhpFrontBackBundle.message("PhpLanguageFeature.return.types")),
    SCALAR_TYPE_HINTS(PhpFrontBackBundle.message("PhpLanguageFeature.scalar.type.hints")),
    SPACESHIP_OPERATOR(PhpFrontBackBundle.message("PhpLanguageFeature.spaceship.operator")),
    COALESCE_OPERATOR(PhpFrontBackBundle.message("PhpLanguageFeature.coalesce.operator")),
    GROUPED_USE(PhpFrontBackBundle.message("PhpLanguageFeature.grouped.use")),
    KEYWORD_NAMES(PhpFrontBackBundle.message("PhpLanguageFeature.keyword.names")),
    UNIFORM_VARIABLE_SYNTAX(PhpFrontBackBundle.message("PhpLanguageFeature.uniform.variable.syntax")),
    ANONYMOUS_CLASSES(PhpFrontBackBundle.message("PhpLanguageFeature.anonymous.classes")),
    RETURN_VOID(PhpFrontBackBundle.message("PhpLanguageFeature.return.void")),
    NULLABLES(PhpFrontBackBundle.message("PhpLanguageFeature.nullables")),
    ITERABLE_TYPE_HINT(PhpFrontBackBundle.message("PhpLanguageFeature.iterable.type.hint")),
    CATCH_MULTIPLE(PhpFrontBackBundle.message("PhpLanguageFeature.catch.multiple")),
    CLASS_CONSTANT_VISIBILITY(PhpFrontBackBundle.message("PhpLanguageFeature.class.constant.visibility")),
    LIST_KEYS(PhpFrontBackBundle.message("PhpLanguageFeature.list.keys")),
    LIST_ASSIGN(PhpFrontBackBundle.message("PhpLanguageFeature.list.assign")),
    NEGATIVE_NUMERIC_INDICES(PhpFrontBackBundle.message("PhpLanguageFeature.negative.numeric.indices")),
    OBJECT_TYPE_HINT(PhpFrontBackBundle.message("PhpLanguageFeature.object.type.hint")),
    ABSTRACT_FUNCTION_OVERRIDE(PhpFrontBackBundle.message("PhpLanguageFeature.abstract.function.override")),
    TRAILING_COMMA_IN_GROUP_USES(PhpFrontBackBundle.message("PhpLanguageFeature.trailing.comma.in.group.uses")),
    REFERENCES_IN_LIST(PhpFrontBackBundle.message("PhpLanguageFeature.references.in.list")),
    LITERAL_IN_INSTANCEOF(PhpFrontBackBundle.message("PhpLanguageFeature.literal.in.instanceof")),
    TRAILING_COMMA_IN_FUNCTION_CALL(PhpFrontBackBundle.message("PhpLanguageFeature.trailing.comma.in.function.calls")),
    FLEXIBLE_HEREDOCS(PhpFrontBackBundle.message("PhpLanguageFeature.flexible.heredocs")),
    TYPED_PROPERTIES(PhpFrontBackBundle.message("PhpLanguageFeature.typed.properties")),
    SPREAD_OPERATOR_IN_ARRAY(PhpFrontBackBundle.message("PhpLanguageFeature.spread.operator.in.array")),
    COALESCE_ASSIGN(PhpFrontBackBundle.message("PhpLanguageFeature.coalesce.assign")),
    ARROW_FUNCTION_SYNTAX(PhpFrontBackBundle.message("PhpLanguageFeature.arrow.function")),
    NUMERIC_LITERALS_SEPARATORS(PhpFrontBackBundle.message("PhpLanguageFeature.numeric.literals.separators")),
    UNION_TYPES(PhpFrontBackBundle.message("PhpLanguageFeature.union.types")),
    NAMESPACED_NAME_AS_SINGLE_TOKEN(PhpFrontBackBundle.message("PhpLanguageFeature.namespaced.name.as.single.token")),
    NULLSAFE_DEREFERENCING(PhpFrontBackBundle.message("PhpLanguageFeature.nullsafe.dereferencing")),
    ABSTRACT_PRIVATE_TRAIT_METHODS(PhpFrontBackBundle.message("PhpLanguageFeature.abstract.private.trait.methods")),
    MIXED_TYPE_HINT(PhpFrontBackBundle.message("PhpLanguageFeature.mixed.type.hint")),
    STATIC_RETURN_TYPE_HINT(PhpFrontBackBundle.message("PhpLanguageFeature.static.type.hint")),
    TRAILING_COMMA_IN_PARAMETER_LIST(PhpFrontBackBundle.message("PhpLanguageFeature.trailing.comma.in.parameter.list")),
    NAMED_ARGUMENTS(PhpFrontBackBundle.message("PhpLanguageFeature.named.arguments")),
    TRAILING_COMMA_IN_CLOSURE_USE_LIST(PhpFrontBackBundle.message("PhpLanguageFeature.trailing.comma.in.closure.use.list")),
    MATCH_EXPRESSION(PhpFrontBackBundle.message("PhpLanguageFeature.match.expression")),
    THROW_EXPRESSION(PhpFrontBackBundle.message("PhpLanguageFeature.throw.expression")),
    NON_CAPTURING_CATCHES(PhpFrontBackBundle.message("PhpLanguageFeature.non.capturing.catches")),
    CLASS_NAME_LITERAL_ON_OBJECT(PhpFrontBackBundle.message("PhpLanguageFeature.class.name.literal.on.object")),
    ATTRIBUTES(PhpFrontBackBundle.message("PhpLanguageFeature.attributes")),
    PROPERTY_PROMOTION(PhpFrontBackBundle.message("PhpLanguageFeature.property.promotion")),
    ENUM_CLASSES(PhpFrontBackBundle.message("PhpLanguageFeature.enum.classes")),
    RETURN_NEVER(PhpFrontBackBundle.message("PhpLanguageFeature.return.never")),
    FINAL_CLASS_CONSTANTS(PhpFrontBackBundle.message("PhpLanguageFeature.final.class.constants")),
    INTERSECTION_TYPES(PhpFrontBackBundle.message("PhpLanguageFeature.intersection.types")),
    READONLY_PROPERTIES(PhpFrontBackBundle.message("PhpLanguageFeature.readonly.properties")),
    NEW_IN_INIT(PhpFrontBackBundle.message("PhpLanguageFeature.new.in.init")),
    EXPLICIT_OCTAL_LITERAL(PhpFrontBackBundle.message("PhpLanguageFeature.explicit.octal.literal")),
    FIRST_CLASS_CALLABLE(PhpFrontBackBundle.message("PhpLanguageFeature.first.class.callable.syntax")),
    READONLY_CLASSES(PhpFrontBackBundle.message("PhpLanguageFeature.readonly.classes")),
    STANDALONE_NULL_FALSE(PhpFrontBackBundle.message("PhpLanguageFeature.standalone.null.false")),
    TRUE_TYPE(PhpFrontBackBundle.message("PhpLanguageFeature.true.type")),
    INTERSECTION_AND_UNION_IN_SAME_TYPE(PhpFrontBackBundle.message("PhpLanguageFeature.intersection.and.union.in.same.type")),
    CONSTANTS_IN_TRAITS(PhpFrontBackBundle.message("PhpLanguageFeature.constants.in.traits")),
    TYPED_CLASS_CONSTANTS(PhpFrontBackBundle.message("PhpLanguageFeature.typed.class.constants")),
    ANONYMOUS_READONLY_CLASSES(PhpFrontBackBundle.message("PhpLanguageFeature.anonymous.readonly.classes")),
    DYNAMIC_CLASS_CONSTANT(PhpFrontBackBundle.message("PhpLanguageFeature.dynamic.class.constant")),
    ARBITRARY_STATIC_VARIABLE_INITIALIZERS(PhpFrontBackBundle.message("PhpLanguageFeature.arbitrary.static.variable.initializers")),
    ATTRIBUTE_OVERRIDE(PhpFrontBackBundle.message("PhpLanguageFeature.attribute.override")),
    NEW_WITHOUT_PARENTHESES(PhpFrontBackBundle.message("PhpLanguageFeature.new.without.parentheses")),
    PROPERTY_HOOKS(PhpFrontBackBundle.message("PhpLanguageFeature.property.hooks")),
    ASYMMETRIC_VISIBILITY(PhpFrontBackBundle.message("PhpLanguageFeature.asymmetric.visibility")),
    FINAL_PROPERTY_PROMOTION(PhpFrontBackBundle.message("PhpLanguageFeature.final.property.promotion")),
    CLONE_WITH_PROPERTIES(PhpFrontBackBundle.message("PhpLanguageFeature.clone.with.properties")),
    CLOSURES_IN_CONSTANT_EXPRESSIONS(PhpFrontBackBundle.message("PhpLanguageFeature.closures.in.constant.expressions")),
    ATTRIBUTES_ON_CONSTANTS(PhpFrontBackBundle.message("PhpLanguageFeature.attributes.on.constants")),
    PIPE_OPERATOR(PhpFrontBackBundle.message("PhpLanguageFeature.pipe.operator")),
    ARRAY_FIRST_LAST(PhpFrontBackBundle.message("PhpLanguageFeature.array.first.last")),
    NO_DISCARD_ATTRIBUTE(PhpFrontBackBundle.message("PhpLanguageFeature.no.discard.attribute")),
    CAST_TO_VOID(PhpFrontBackBundle.message("PhpLanguageFeature.cast.to.void")),
    /**
     * The lone semicolon ends the constant list, and the trailing comma before it lets a new
     * feature be appended as one more line just above it.
     */
    ;

    /**
     * Holds the text set by whichever constructor built the constant; both constructors assign it,
     * so it is never null and the field can stay final.
     */
    @NotNull @Nls private final String myNotSupportedErrorMessage;

    PhpLanguageFeature() {
        myNotSupportedErrorMessage = "";
    }

    /**
     * Receives the already-resolved bundle text, not a key, so no lookup happens after
     * construction.
     */
    PhpLanguageFeature(@NotNull @Nls String notSupportedErrorMessage) {
        myNotSupportedErrorMessage = notSupportedErrorMessage;
    }

    /**
     * Returns the stored string unchanged; for a constant built with the no-argument constructor
     * this is "", so check for emptiness before using it as a message.
     */
    @NotNull @Nls
    public String getNotSupportedErrorMessage() {
        return myNotSupportedErrorMessage;
    }

    /**
     * Replaces the default enum toString, which would return the constant name, with the message
     * wrapped in braces: DOC_TEMPLATE_TAG prints as "PhpLanguageFeature{}", and TRAITS prints its
     * resolved message inside the braces. name() and valueOf are unaffected, so persist or look up
     * constants by name(), not by this output.
     */
    @Override
    public String toString() {
        return "PhpLanguageFeature{" + myNotSupportedErrorMessage + "}";
    }

    /**
     * Answers per project, not globally: the same constant can be supported in one open project
     * and not in another, depending on that project's shared configuration. The result is read
     * fresh on every call, so a change to the project's language level shows up the next time the
     * method is called.
     */
    public boolean isSupported(@NotNull Project project) {
        // Looks up the project-level service on every call rather than caching it, so the answer
        // follows the service instance the project currently holds.
        PhpProjectSharedConfiguration projectConfiguration = project.getService(PhpProjectSharedConfiguration.class);
        // The decision belongs entirely to the language level's hasFeature, with this constant as
        // the argument; the enum itself does not say which level introduced a feature, so support
        // rules are changed there, not here.
        return projectConfiguration.getLanguageLevel().hasFeature(this);
    }
}
