/*
 * Checks parameter templates from refactoring dialogs by parsing each preview text into a PHP
 * parameter. It returns the first problem as a ValidationInfo, or null when all templates pass.
 * Both entry points parse through constructParameter and then run simpleValidation, which checks
 * the syntax, name, type, initializer and default value in turn. validate also enforces rules
 * across the whole list: names must be unique and not reserved, initialized parameters must come
 * after plain ones, a variadic parameter must be last, and pass-by-reference defaults must be
 * variables. validateAndCommit skips those list rules and writes each parsed parameter back into
 * its template.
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
    // Holds the names seen so far; add returns false for a name already present, which flags a
    // duplicate.
    final Set<String> parameterNames = new THashSet<String>();
    // These flags carry state from one template to the next, so the order of the templates decides
    // which ordering rule fires.
    boolean initializedParameters = false;
    boolean variadicParameters = false;

    for (PhpParameterTemplate template : templates) {
      String parameterText = template.getParameterPreviewText();
      Parameter parameter = constructParameter(project, parameterText);
      if (parameter == null) {
        return newValidation("refactoring.parameter.validation", parameterText);
      }
      String type = PhpRefactoringUtil.getParameterTypeDeclarationString(parameter);
      String initializer = getInitializer(parameter);
      ValidationInfo simpleValidation = simpleValidation(project, parameter, parameterText, type, initializer, template.getDefaultValue());
      if (simpleValidation != null) {
        return simpleValidation;
      }

      String name = parameter.getName();
      if (PhpLangUtil.isSuperGlobal(name) || PhpLangUtil.isThisReference(name)) {
        return newValidation("refactoring.parameter.reserved.name", name);
      }
      if (!parameterNames.add(name)) {
        return newValidation("refactoring.parameter.validation.duplicate.parameter", name);
      }

      String defaultValue = StringUtil.notNullize(template.getDefaultValue());

      if (StringUtil.isNotEmpty(initializer)) {
        initializedParameters = true;
        // With a declared type other than an array type, only a null initializer is accepted: "Foo
        // $f = null" passes and "Foo $f = 1" fails.
        if (StringUtil.isNotEmpty(type) && !PhpType.isArray(PhpLangUtil.toFQN(type))) {
          if (!"null".equalsIgnoreCase(initializer)) {
            return newValidation("refactoring.parameter.validation.initializer.type");
          }
        }
        if (template.isVariadic()) {
          return newValidation("refactoring.parameter.validation.variadic.can.have.default.value");
        }
      }
      else if (initializedParameters && !template.isVariadic()) {
        return newValidation("refactoring.parameter.validation.initializer.last");
      }

      // This is checked before the flag is set for the current template, so the variadic parameter
      // itself passes and only the parameters after it fail.
      if (variadicParameters) {
        return newValidation("refactoring.parameter.validation.variadic.last");
      }

      if (template.isVariadic()) {
        variadicParameters = true;
      }

      // A template that must be initialized needs either a default value or an initializer written
      // in the parameter text.
      if (template.shouldBeInitialized() && StringUtil.isEmpty(defaultValue) && StringUtil.isEmpty(initializer)) {
        return newValidation("refactoring.parameter.validation.no.default.value", parameterText);
      }
      // For a by-reference parameter, the default value must be a plain variable, as
      // canBePassByRef checks.
      if (parameter.isPassByRef() && !canBePassByRef(project, defaultValue)) {
        return newValidation("refactoring.parameter.validation.pass.by.reference");
      }
    }
    return null;
  }

  /**
   * An empty or null expression is allowed. Otherwise the first Variable parsed from it must cover
   * the whole trimmed text, so "$x" passes and "$x + 1" fails.
   */
  private static boolean canBePassByRef(@NotNull Project project, @Nullable String expression) {
    if (StringUtil.isNotEmpty(expression)) {
      assert expression != null;
      Variable variable = PhpPsiElementFactory.createFirstFromText(project, Variable.class, expression);
      return variable != null && expression.trim().equals(variable.getText().trim());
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
      String type = PhpRefactoringUtil.getParameterTypeDeclarationString(parameter);
      String initializer = getInitializer(parameter);
      ValidationInfo simpleValidation =
        simpleValidation(project, parameter, parameterText, type, initializer, template.getDefaultValue());
      if (simpleValidation != null) {
        return simpleValidation;
      }
      // Each template is updated as soon as its own checks pass, so templates before a failing one
      // are already updated when the error is returned.
      template.updateParameter(parameter);
    }
    return null;
  }

  @Nullable
  private static ValidationInfo simpleValidation(@NotNull Project project,
                                                 @NotNull Parameter newParameter,
                                                 @NotNull String parameterText,
                                                 @NotNull String type,
                                                 @NotNull String initializer,
                                                 @Nullable String defaultValue) {
    // If the parsed text differs from the input, the input held more or other than one parameter.
    // For example, "$a, $b" parses only as $a, so the whole text is rejected.
    if (!newParameter.getText().equals(parameterText)) {
      return newValidation("refactoring.parameter.validation", parameterText);
    }

    String name = newParameter.getName();
    if (!PhpNameUtil.isValidParameterName(name)) {
      return newValidation("validation.invalid.identifier", name);
    }

    // Array and callable types are accepted directly. Any other type must parse as a class
    // reference inside a dummy "class A extends ... {}" declaration.
    if (StringUtil.isNotEmpty(type) && !isPrimitiveParameterType(type)) {
      final List<ClassReference> elements =
        PhpPsiElementFactory.createPhpPsiFromText(project, ExtendsList.class, "class A extends " + type + " {}").getReferenceElements();
      if (elements == null) {
        return newValidation("refactoring.parameter.validation.type", type);
      }
    }

    if (!validateExpression(project, initializer, false)) {
      return newValidation("refactoring.parameter.validation.initializer", initializer);
    }

    // For a variadic parameter, the default value may be a comma-separated list, and each element
    // is checked on its own.
    if (!validateExpression(project, defaultValue, newParameter.isVariadic())) {
      return newValidation("refactoring.parameter.validation.default.value", defaultValue);
    }

    return null;
  }

  /**
   * The type is compared in its fully qualified form, so the callable check uses the form with a
   * leading backslash.
   */
  private static boolean isPrimitiveParameterType(@NotNull String type) {
      String fqn = PhpLangUtil.toFQN(type);

      return PhpType.isArray(fqn) || "\\callable".equals(fqn);
  }

  /**
   * Empty or null expressions count as valid, so a missing initializer or default value passes.
   */
  private static boolean validateExpression(@NotNull Project project, @Nullable String expression, boolean canBeExpressionList) {
    if (StringUtil.isNotEmpty(expression)) {
      if (!canBeExpressionList) {
        return validateExpressionElement(project, expression);
      }
      else {
        List<String> expressionElements = StringUtil.split(expression, ",");
        for (String expressionElement : expressionElements) {
          boolean isValid = validateExpressionElement(project, expressionElement);
          if (!isValid) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * The text is valid only when the first PHP expression parsed from it covers the whole trimmed
   * text; "1 2", whose first expression is just "1", fails.
   */
  private static boolean validateExpressionElement(@NotNull Project project, @NotNull String expression) {
    PhpExpression element = PhpPsiElementFactory.createFirstFromText(project, PhpExpression.class, expression);
    return element != null && expression.trim().equals(element.getText().trim());
  }

  /**
   * Builds the dialog error from a PhpBundle message key and its format arguments.
   */
  private static ValidationInfo newValidation(@NotNull String messagePath, Object... parameters) {
    return new ValidationInfo(PhpBundle.message(messagePath, parameters));
  }

  @Nullable
  private static Parameter constructParameter(@NotNull Project project, @NotNull String parameter) {
    // Empty text yields null, which callers report as an invalid parameter.
    if (StringUtil.isEmpty(parameter)) {
      return null;
    }

    StringBuilder builder = new StringBuilder();
    // Wrapping the text in a dummy function declaration lets the PSI factory parse it as a
    // parameter.
    builder.append("function foo(");
    builder.append(parameter);
    builder.append("){}");
    return PhpPsiElementFactory.createFromText(project, Parameter.class, builder.toString());
  }

  @NotNull
  private static String getInitializer(@NotNull Parameter parameter) {
    PsiElement defaultValue = parameter.getDefaultValue();
    return defaultValue == null ? "" : defaultValue.getText();
  }
}
