/*
 * Validates lists of parameter templates. Each template's preview text is parsed as a parameter of
 * a throwaway function, and the first problem is returned as a ValidationInfo, or null when all
 * pass. Both entry points share simpleValidation, which checks one parameter on its own: exact
 * reparse, name, type, initializer and default value. validate adds checks across the list using
 * flags carried between iterations, so template order matters. validateAndCommit runs only the
 * per-parameter checks and writes each parsed parameter back into its template as it goes.
 */
package com.jetbrains.php.refactoring.validation;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.type.PhpStrictTypeCheckingInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Function;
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
  /**
   * @return first found validation info
   */
  public static @Nullable ValidationInfo validate(@NotNull Project project, @NotNull List<? extends PhpParameterTemplate> parameterTemplates) {
    // add returns false on an exact repeat, which reports the duplicate error at the second
    // occurrence.
    Set<String> names = new THashSet<>();
    // Once any parameter has an initializer, a later non-variadic parameter without one fails.
    // Example: "$a = 1" followed by "$b" reports initializer.last on "$b".
    boolean seenInitializer = false;
    // Set after a variadic parameter; any template after it fails with variadic.last, even another
    // variadic one.
    boolean seenVariadic = false;
    for (PhpParameterTemplate template : parameterTemplates) {
      String parameterText = template.getParameterPreviewText();
      // Null for empty preview text, or when no Parameter comes out of the parse; both cases
      // report the raw text as unparseable.
      Parameter newParameter = constructParameter(project, parameterText);
      if (newParameter == null) {
        return newValidation("refactoring.parameter.validation", parameterText);
      }

      String typeDeclaration = PhpRefactoringUtil.getParameterTypeDeclarationString(newParameter);
      String initializer = getInitializer(newParameter);
      ValidationInfo validation = simpleValidation(project, newParameter, parameterText, typeDeclaration, initializer, template.getDefaultValue());
      if (validation != null) {
        return validation;
      }

      String name = newParameter.getName();
      if (PhpLangUtil.isSuperGlobal(name) || PhpLangUtil.isThisReference(name)) {
        return newValidation("refactoring.parameter.reserved.name", name);
      }

      if (!names.add(name)) {
        return newValidation("refactoring.parameter.validation.duplicate.parameter", name);
      }

      // This is the template's own default value, separate from any initializer written in the
      // preview text. Null becomes "" for the checks below.
      String strippedInitializer = StringUtil.notNullize(template.getDefaultValue());
      if (StringUtil.isNotEmpty(initializer)) {
        seenInitializer = true;
        // A typed parameter with an initializer other than null must have a scalar declared type.
        // Array types, including array-or-null as isArray defines them, skip this check.
        if (StringUtil.isNotEmpty(typeDeclaration) && !isArray(newParameter.getDeclaredType()) && !"null".equalsIgnoreCase(initializer)) {
          if (!PhpStrictTypeCheckingInspection.isScalar(newParameter.getDeclaredType())) {
            return newValidation("refactoring.parameter.validation.initializer.type");
          }
        }

        // Only reached when an initializer exists, so a variadic parameter that has one is
        // rejected here.
        if (template.isVariadic()) {
          return newValidation("refactoring.parameter.validation.variadic.can.have.default.value");
        }
      } else if (seenInitializer && !template.isVariadic()) {
        return newValidation("refactoring.parameter.validation.initializer.last");
      }

      // Checked before the flag is set for the current template, so the variadic parameter itself
      // passes and only later ones fail.
      if (seenVariadic) {
        return newValidation("refactoring.parameter.validation.variadic.last");
      }
      if (template.isVariadic()) {
        seenVariadic = true;
      }

      // Either the template default value or the initializer in the preview text satisfies
      // shouldBeInitialized. The error is raised only when both are empty.
      if (template.shouldBeInitialized() && StringUtil.isEmpty(strippedInitializer) && StringUtil.isEmpty(initializer)) {
        return newValidation("refactoring.parameter.validation.no.default.value", parameterText);
      }

      // A by-reference parameter's template default value must be empty or a single variable.
      if (newParameter.isPassByRef() && !canBePassByRef(project, strippedInitializer)) {
        return newValidation("refactoring.parameter.validation.pass.by.reference");
      }
    }

    return null;
  }

  private static boolean isArray(PhpType type) {
    int numberOfTypes = type.getTypes().size();
    // True when the types include array and nothing else, or array plus null. Example: two types
    // {array, null} gives true; array with int gives false.
    return PhpType.intersects(type, PhpType.ARRAY) && (numberOfTypes == 1 || numberOfTypes == 2 && PhpType.intersects(PhpType.NULL, type));
  }

  private static boolean canBePassByRef(@NotNull Project project, @Nullable String initializerText) {
    if (StringUtil.isNotEmpty(initializerText)) {
      Variable variable = PhpPsiElementFactory.createFirstFromText(project, Variable.class, initializerText);
      // The first Variable found must span the whole trimmed text. "$x" passes; "$x + 1" finds
      // "$x", which differs, so it fails; "1" finds no variable and fails.
      return variable != null && initializerText.trim().equals(variable.getText().trim());
    }
    // An empty initializer imposes no constraint on passing by reference.
    return true;
  }

  /**
   * The checks of {@link #validate(Project, List)}; the function is where the parameters stand.
   */
  public static @Nullable ValidationInfo validate(@NotNull Project project,
                                                  @NotNull List<? extends PhpParameterTemplate> parameterTemplates,
                                                  @NotNull Function function) {
    return validate(project, parameterTemplates);
  }

  /**
   * The checks of {@link #validateAndCommit(Project, List)}; the namespace is the function's.
   */
  public static @Nullable ValidationInfo validateAndCommit(@NotNull Project project,
                                                           @NotNull List<? extends PhpParameterTemplate> parameterTemplates,
                                                           @Nullable String namespace) {
    return validateAndCommit(project, parameterTemplates);
  }

  public static @Nullable ValidationInfo validateAndCommit(@NotNull Project project,
                                                           @NotNull List<? extends PhpParameterTemplate> parameterTemplates) {
    // Stops at the first failing template. Templates before it have already been updated.
    for (PhpParameterTemplate template : parameterTemplates) {
      String parameterText = template.getParameterPreviewText();
      Parameter newParameter = constructParameter(project, parameterText);
      if (newParameter == null) {
        return newValidation("refactoring.parameter.validation", parameterText);
      }

      String typeDeclaration = PhpRefactoringUtil.getParameterTypeDeclarationString(newParameter);
      String initializer = getInitializer(newParameter);
      ValidationInfo validation = simpleValidation(project, newParameter, parameterText, typeDeclaration, initializer, template.getDefaultValue());
      if (validation != null) {
        return validation;
      }
      else {
        // Only reached after the parameter passed every per-parameter check.
        template.updateParameter(newParameter);
      }
    }

    return null;
  }

  private static @Nullable ValidationInfo simpleValidation(@NotNull Project project,
                                                           @NotNull Parameter newParameter,
                                                           @NotNull String parameterText,
                                                           @NotNull String typeDeclaration,
                                                           @NotNull String initializer,
                                                           @Nullable String defaultValue) {
    // Catches trailing or extra content. For "$a $b", the first parsed parameter's text is "$a",
    // which differs from the input, so the text is rejected.
    if (!newParameter.getText().equals(parameterText)) {
      return newValidation("refactoring.parameter.validation", parameterText);
    }

    String name = newParameter.getName();
    if (!PhpNameUtil.isValidParameterName(name)) {
      return newValidation("validation.invalid.identifier", name);
    }

    // Types other than array and callable are checked by parsing them as the return type of a
    // dummy method. If no return type element is produced, the type is rejected.
    if (StringUtil.isNotEmpty(typeDeclaration) && !isPrimitiveParameterType(typeDeclaration)) {
      Method function = PhpPsiElementFactory.createPhpPsiFromText(project, Method.class, "class A {function f(): " + typeDeclaration + " {}}");
      PsiElement returnType = function.getReturnType();
      if (returnType == null) {
        return newValidation("refactoring.parameter.validation.type", typeDeclaration);
      }
    }

    // The parsed initializer must be one whole expression. The template default value is checked
    // as a comma-separated list when the parameter is variadic.
    if (!validateExpression(project, initializer, false)) {
      return newValidation("refactoring.parameter.validation.initializer", initializer);
    }

    if (!validateExpression(project, defaultValue, newParameter.isVariadic())) {
      return newValidation("refactoring.parameter.validation.default.value", defaultValue);
    }

    return null;
  }

  private static boolean isPrimitiveParameterType(@NotNull String typeDeclaration) {
    String typeFQN = PhpLangUtil.toFQN(typeDeclaration);
    return PhpType.isArray(typeFQN) ||
           "\\callable".equals(typeFQN);
  }

  private static boolean validateExpression(@NotNull Project project, @Nullable String expressionText, boolean isArrayValue) {
    if (StringUtil.isNotEmpty(expressionText)) {
      if (!isArrayValue) {
        return validateExpressionElement(project, expressionText);
      }

      // string is array value from variadic parameter
      List<String> expressionTexts = StringUtil.split(expressionText, ",");
      boolean allExpressionsAreValid = true;
      for (String text : expressionTexts) {
        boolean valid = validateExpressionElement(project, text);
        if (!valid) {
          allExpressionsAreValid = false;
          break;
        }
      }

      return allExpressionsAreValid;
    }

    return true;
  }

  private static boolean validateExpressionElement(@NotNull Project project, @NotNull String expression) {
    // The first expression found must cover the whole trimmed text; leftover text makes the two
    // differ, so the check fails.
    PhpExpression value = PhpPsiElementFactory.createFirstFromText(project, PhpExpression.class, expression);
    return value != null && expression.trim().equals(value.getText().trim());
  }

  private static ValidationInfo newValidation(@NotNull String messagePath, Object... params) {
    return new ValidationInfo(PhpBundle.message(messagePath, params));
  }

  private static @Nullable Parameter constructParameter(@NotNull Project project, @NotNull String parameterText) {
    // Empty text gives null, which callers report as an unparseable parameter.
    if (StringUtil.isEmpty(parameterText)) {
      return null;
    }

    // Wrapping the text in a function signature lets the PHP parser produce a real Parameter
    // element from it.
    StringBuilder dummyMethodBuilder = new StringBuilder();
    dummyMethodBuilder.append("function foo(");
    dummyMethodBuilder.append(parameterText);
    dummyMethodBuilder.append("){}");
    return PhpPsiElementFactory.createFromText(project, Parameter.class, dummyMethodBuilder.toString());
  }

  private static @NotNull String getInitializer(@NotNull Parameter parameter) {
    PsiElement defaultValue = parameter.getDefaultValue();
    // Returns "" rather than null so callers can test emptiness and pass it where a non-null value
    // is required.
    return defaultValue == null ? "" : defaultValue.getText();
  }
}
