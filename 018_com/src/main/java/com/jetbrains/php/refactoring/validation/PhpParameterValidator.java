/*
 * Checks parameter definitions typed in a refactoring dialog by parsing each template's preview
 * text as a parameter of a dummy function. validate applies the full rule set and returns the
 * first failure. validateAndCommit applies only the shared checks in simpleValidation and writes
 * each parsed parameter back into its template. Both return null when every template passes.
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
    // Set once any parameter has an initializer; a later parameter without one fails. For example,
    // "$a = 1" followed by "$b" is rejected at "$b".
    boolean initializedParameters = false;
    // A name already added makes add return false, which reports a duplicate.
    Set<String> parameterNames = new THashSet<String>();

    for (PhpParameterTemplate template : templates) {
      String parameterText = template.getParameterPreviewText();
      Parameter parameter = constructParameter(project, parameterText);
      if (parameter == null) {
        return newValidation("refactoring.parameter.validation", parameterText);
      }

      String type = PhpRefactoringUtil.getParameterTypeDeclarationString(parameter);
      String initializer = getInitializer(parameter);
      ValidationInfo validationInfo = simpleValidation(project, parameter, parameterText, type, initializer, template.getDefaultValue());
      if (validationInfo != null) {
        return validationInfo;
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
        // A typed parameter may have an initializer only if the type is array or the initializer
        // is null in any case. So "Foo $x = null" passes, while "Foo $x = 1" fails.
        if (StringUtil.isNotEmpty(type) && !PhpType.isArray(PhpLangUtil.toFQN(type)) && !"null".equalsIgnoreCase(initializer)) {
          return newValidation("refactoring.parameter.validation.initializer.type");
        }
      }
      else {
        if (initializedParameters) {
          return newValidation("refactoring.parameter.validation.initializer.last");
        }
      }

      // A template that must be initialized needs either its own default value or an initializer
      // in the text.
      if (template.shouldBeInitialized() && StringUtil.isEmpty(defaultValue) && StringUtil.isEmpty(initializer)) {
        return newValidation("refactoring.parameter.validation.no.default.value", parameterText);
      }

      // A by-reference parameter is allowed only when the template's default value is empty or is
      // a single variable.
      if (parameter.isPassByRef() && !canBePassByRef(project, defaultValue)) {
        return newValidation("refactoring.parameter.validation.pass.by.reference");
      }
    }
    return null;
  }

  /**
   * Returns true for an empty or null value. Otherwise the whole trimmed text must parse as one
   * Variable, so "$a + 1" fails because the parsed variable covers only "$a".
   */
  private static boolean canBePassByRef(@NotNull Project project, @Nullable String expression) {
    if (StringUtil.isNotEmpty(expression)) {
      assert expression != null;
      Variable variable = PhpPsiElementFactory.createFirstFromText(project, Variable.class, expression);
      return variable != null && expression.trim().equals(variable.getText().trim());
    }
    else {
      return true;
    }
  }

  /**
   * Templates are updated one by one as they pass. If a later template fails, the earlier ones
   * have already been changed. Ordering, duplicate, reserved-name and by-reference rules are not
   * checked here.
   */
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
      ValidationInfo validationInfo = simpleValidation(project, parameter, parameterText, type, initializer, template.getDefaultValue());
      if (validationInfo != null) {
        return validationInfo;
      }
      template.updateParameter(parameter);
    }

    return null;
  }

  @Nullable
  private static ValidationInfo simpleValidation(@NotNull Project project,
                                                 @NotNull Parameter newParameter, @NotNull String parameterText,
                                                 @NotNull String type, @NotNull String initializer,
                                                 @Nullable String defaultValue) {
    // The parsed parameter must cover the whole text. For example, "$a, $b" parses to a parameter
    // "$a", whose text differs, so it is rejected.
    if (!newParameter.getText().equals(parameterText)) {
      return newValidation("refactoring.parameter.validation", parameterText);
    }

    final String name = newParameter.getName();
    if (!PhpNameUtil.isValidParameterName(name)) {
      return newValidation("validation.invalid.identifier", name);
    }
    else if (StringUtil.isNotEmpty(type) && !isPrimitiveParameterType(type)) {
      String content = "class A extends " + type + " {}";
      ExtendsList extendsList = PhpPsiElementFactory.createPhpPsiFromText(project, ExtendsList.class, content);
      List<ClassReference> elements = extendsList.getReferenceElements();
      if (elements == null) {
        return newValidation("refactoring.parameter.validation.type", type);
      }
    }

    // Both the initializer written in the text and the template's separate default value must each
    // parse as exactly one expression.
    if (!validateExpression(project, initializer)) {
      return newValidation("refactoring.parameter.validation.initializer", initializer);
    }
    else if (!validateExpression(project, defaultValue)) {
      return newValidation("refactoring.parameter.validation.default.value", defaultValue);
    }
    return null;
  }

  private static boolean isPrimitiveParameterType(@NotNull String type) {
    String fqn = PhpLangUtil.toFQN(type);
    // array and \callable are compared in fully qualified form and skip the class-reference check.
    return PhpType.isArray(fqn) || "\\callable".equals(fqn);
  }

  /**
   * An empty or null expression counts as valid. Otherwise the trimmed text must equal the first
   * parsed expression, so trailing tokens fail.
   */
  private static boolean validateExpression(@NotNull Project project, @Nullable String expression) {
    if (StringUtil.isNotEmpty(expression)) {
      assert expression != null;
      PhpExpression expressionElement = PhpPsiElementFactory.createFirstFromText(project, PhpExpression.class, expression);
      return expressionElement != null && expression.trim().equals(expressionElement.getText().trim());
    }
    else {
      return true;
    }
  }

  private static ValidationInfo newValidation(@NotNull String messagePath, Object... parameters) {
    return new ValidationInfo(PhpBundle.message(messagePath, parameters));
  }

  @Nullable
  private static Parameter constructParameter(@NotNull Project project, @NotNull String parameter) {
    if (StringUtil.isEmpty(parameter)) {
      return null;
    }
    StringBuilder fun = new StringBuilder();
    fun.append("function foo(");
    fun.append(parameter);
    fun.append("){}");
    return PhpPsiElementFactory.createFromText(project, Parameter.class, fun.toString());
  }

  @NotNull
  private static String getInitializer(@NotNull Parameter parameter) {
    PsiElement defaultValue = parameter.getDefaultValue();
    return defaultValue == null ? "" : defaultValue.getText();
  }
}
