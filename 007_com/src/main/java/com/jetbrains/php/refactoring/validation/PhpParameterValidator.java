/*
 * Checks PHP parameter declarations typed into refactoring dialogs and returns the first problem
 * as a ValidationInfo, or null when every template passes. Each template's preview text is parsed
 * inside a synthetic function declaration. validate runs the shared simpleValidation checks (exact
 * reparse, identifier, type, initializer and default value) and then rules that span the whole
 * list: no reserved or repeated names, initialized parameters after uninitialized ones, a variadic
 * parameter last, required default values, and by-reference defaults that are plain variables.
 * validateAndCommit runs only the shared checks and writes each parsed parameter back into its
 * template as it goes.
 */
package com.jetbrains.php.refactoring.validation;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.PhpParameterTemplate;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import gnu.trove.THashSet;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpParameterValidator {

    @Nullable
    public static ValidationInfo validate(@NotNull Project project, @NotNull List<? extends PhpParameterTemplate> templates) {
        // Names seen so far catch duplicates, and the two flags remember whether any earlier
        // parameter had an initializer or was variadic, so each later parameter is judged against
        // its predecessors.
        Set<String> parameterNames = new THashSet<>();
        boolean initializedParameters = false;
        boolean variadicParameters = false;

        for (PhpParameterTemplate template : templates) {
            String parameterText = template.getParameterPreviewText();
            Parameter parameter = constructParameter(project, parameterText);

            if (parameter == null) {
                return newValidation("refactoring.parameter.validation", parameterText);
            }

            String type         = PhpRefactoringUtil.getParameterTypeDeclarationString(parameter);
            String initializer  = getInitializer(parameter);

            ValidationInfo simpleValidation = simpleValidation(project, parameter, parameterText, type, initializer, template.getDefaultValue());
            if (simpleValidation != null) {
                return simpleValidation;
            }

            String name = parameter.getName();

            if (PhpLangUtil.isSuperGlobal(name) || PhpLangUtil.isThisReference(name)) {
                return newValidation("refactoring.parameter.reserved.name", name);
            }

            // Set.add returns false when the name is already present, so a second "$a" is reported
            // here.
            if (!parameterNames.add(name)) {
                return newValidation("refactoring.parameter.validation.duplicate.parameter", name);
            }

            String defaultValue = StringUtil.notNullize(template.getDefaultValue());

            //Check validity
            if (StringUtil.isNotEmpty(initializer)) {
                initializedParameters = true;

                // A typed parameter may only be initialized to null unless its type is an array.
                // For example, "int $x = 5" fails because int is not an array and 5 is not null,
                // while "array $x = []" and "Foo $x = null" pass.
                if (StringUtil.isNotEmpty(type) && !PhpType.isArray(PhpLangUtil.toFQN(type)) && !"null".equalsIgnoreCase(initializer)) {
                    return newValidation("refactoring.parameter.validation.initializer.type");
                }

                if (template.isVariadic()) {
                    return newValidation("refactoring.parameter.validation.variadic.can.have.default.value");
                }
            }
            else if (initializedParameters && !template.isVariadic()) {
                return newValidation("refactoring.parameter.validation.initializer.last");
            }

            // This is tested before the flag is set below, so the variadic parameter itself passes
            // and only a parameter after it fails.
            if(variadicParameters) {
                return newValidation("refactoring.parameter.validation.variadic.last");
            }

            if(template.isVariadic()) {
                variadicParameters = true;
            }

            // A template that must be initialized needs either a default value for call sites or
            // an initializer in the declaration.
            if(template.shouldBeInitialized() && StringUtil.isEmpty(defaultValue) && StringUtil.isEmpty(initializer)) {
                return newValidation("refactoring.parameter.validation.no.default.value", parameterText);
            }

            if(parameter.isPassByRef() && !canBePassByRef(project, defaultValue)) {
                return newValidation("refactoring.parameter.validation.pass.by.reference");
            }
        }
        return null;
    }

    private static boolean canBePassByRef(@NotNull Project project, @Nullable String defaultValue) {
        if(StringUtil.isNotEmpty(defaultValue)) {
            // Parses the default as a Variable and requires the trimmed texts to match, so "$x" is
            // accepted but "$x + 1" is not, because the parsed variable's text is only "$x". An
            // empty default needs no argument and is allowed.
            Variable defaultValueVariable = PhpPsiElementFactory.createFirstFromText(project, Variable.class, defaultValue);
            return defaultValueVariable != null && defaultValue.trim().equals(defaultValueVariable.getText().trim());
        }
        return true;
    }

    @Nullable
    public static ValidationInfo validateAndCommit(@NotNull Project project, @NotNull List<? extends PhpParameterTemplate> templates) {
        for (PhpParameterTemplate template : templates) {
            String parameterText = template.getParameterPreviewText();
            Parameter parameter = constructParameter(project, parameterText);

            if (parameter == null) {
                return newValidation("refactoring.parameter.validation", parameterText);
            }

            String type         = PhpRefactoringUtil.getParameterTypeDeclarationString(parameter);
            String initializer  = getInitializer(parameter);

            ValidationInfo simpleValidation = simpleValidation(project, parameter, parameterText, type, initializer, template.getDefaultValue());
            if (simpleValidation != null) {
                return simpleValidation;
            }

            //Everything is OK
            template.updateParameter(parameter);
        }

        return null;
    }

    @Nullable
    private static ValidationInfo simpleValidation(
            @NotNull Project project,
            @NotNull Parameter newParameter,
            @NotNull String parameterText,
            @NotNull String type,
            @NotNull String initializer,
            @Nullable String defaultValue)
    {
        // Any input text that did not end up in the parsed parameter makes the two strings differ,
        // which rejects extra or malformed tokens around the parameter.
        if (!newParameter.getText().equals(parameterText)) {
            return newValidation("refactoring.parameter.validation", parameterText);
        }

        String name = newParameter.getName();

        //Validate parameter name
        if (!PhpNameUtil.isValidParameterName(name)) {
            return newValidation("validation.invalid.identifier", name);
        }

        //Validate type
        if(StringUtil.isNotEmpty(type) && !isPrimitiveParameterType(type)) {
            // A type that is not an array or callable is placed in an extends clause. If no class
            // reference comes out of parsing that clause, the text is not usable as a class name.
            List<ClassReference> possibleValueNodes =
                    PhpPsiElementFactory.createPhpPsiFromText(project, ExtendsList.class, "class A extends " + type + " {}").getReferenceElements();
            if (possibleValueNodes.isEmpty()) {
                return newValidation("refactoring.parameter.validation.type", type);
            }
        }

        //Validate initializer value
        if (!validateExpression(project, initializer, false)) {
            return newValidation("refactoring.parameter.validation.initializer", initializer);
        }

        //Validate default value
        if (!validateExpression(project, defaultValue, newParameter.isVariadic())) {
            return newValidation("refactoring.parameter.validation.default.value", defaultValue);
        }

        return null;
    }

    private static boolean isPrimitiveParameterType(@NotNull String type) {
        String fqn = PhpLangUtil.toFQN(type);
        // toFQN turns the type into its fully qualified form, so both "callable" and "\callable"
        // match the "\\callable" literal.
        return PhpType.isArray(fqn) || "\\callable".equals(fqn);
    }

    private static boolean validateExpression(@NotNull Project project, @Nullable String expression, boolean canBeExpressionList) {
        if (StringUtil.isNotEmpty(expression)) {
            if(!canBeExpressionList) {
                return validateExpressionElement(project, expression);
            }
            // The expression is split on every comma, without regard to brackets or quotes. For
            // example, "[1, 2]" becomes "[1" and " 2]", and each piece is validated separately.
            List<String> expressionElements = StringUtil.split(expression, ",");
            for(String expressionElement: expressionElements){
                boolean isValid = validateExpressionElement(project, expressionElement);
                if(!isValid) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean validateExpressionElement(@NotNull Project project, @NotNull String expression) {
        PhpExpression parsedExpression = PhpPsiElementFactory.createFirstFromText(project, PhpExpression.class, expression);
        // Only the first expression found is kept, so the trimmed text must match the whole input.
        // Anything beyond a single expression fails.
        return parsedExpression != null && expression.trim().equals(parsedExpression.getText().trim());
    }

    private static ValidationInfo newValidation(@NotNull String messagePath, Object... parameters) {
        return new ValidationInfo(PhpBundle.message(messagePath, parameters));
    }

    @Nullable
    private static Parameter constructParameter(@NotNull Project project, @NotNull String parameter) {
        // Empty text yields null, which callers report with the generic invalid-parameter message.
        if (StringUtil.isEmpty(parameter)) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        // Wraps the text as "function foo(<text>){}", for example "int $a = 1" becomes "function
        // foo(int $a = 1){}", so that the factory can parse the parameter.
        builder.append("function foo(");
        builder.append(parameter);
        builder.append("){}");

        return PhpPsiElementFactory.createFromText(project, Parameter.class, builder.toString());
    }

    @NotNull
    private static String getInitializer(@NotNull Parameter parameter) {
        PsiElement defaultValue = parameter.getDefaultValue();
        // Returns an empty string instead of null when there is no default value, which lets
        // callers test the result with isNotEmpty and pass it as a @NotNull argument.
        return defaultValue == null ? "" : defaultValue.getText();
    }
}
