/*
 * Checks parameter templates by parsing each preview text as the parameter list of a dummy
 * function and testing the resulting PSI. Both entry points run the shared syntax checks (exact
 * parse, valid name, parseable type, initializer and default value) and stop at the first failure
 * with a ValidationInfo, null meaning all passed. validate adds checks across the whole list:
 * reserved and duplicate names, initializer order and type, required defaults and
 * pass-by-reference defaults. validateAndCommit skips those and writes each parsed parameter back
 * into its template.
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
    Set<String> parameterNames = new THashSet<String>();
    // Set once any parameter has an initializer; from then on every following parameter must have
    // one too, so "$a = 1, $b" fails at $b.
    boolean initializedParameters = false;
    for (PhpParameterTemplate template : templates) {
      String parameterText = template.getParameterPreviewText();
      Parameter parameter = constructParameter(project, parameterText);
      if (parameter == null) return newValidation("refactoring.parameter.validation", parameterText);

      String type = PhpRefactoringUtil.getParameterTypeDeclarationString(parameter);
      String initializer = getInitializer(parameter);
      ValidationInfo simpleValidation = simpleValidation(project, parameter, parameterText, type, initializer, template.getDefaultValue());
      if (simpleValidation != null) return simpleValidation;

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
        // A typed parameter may only have an initializer when the type is an array type or the
        // initializer is null in any letter case, e.g. "array $a = []" and "Foo $a = NULL" pass
        // but "Foo $a = 1" fails.
        if (StringUtil.isNotEmpty(type) && !PhpType.isArray(PhpLangUtil.toFQN(type)) &&
            !"null".equalsIgnoreCase(initializer)) {
          return newValidation("refactoring.parameter.validation.initializer.type");
        }
      }
      else if (initializedParameters) {
        return newValidation("refactoring.parameter.validation.initializer.last");
      }

      // A template that must be initialized needs either a default value from the template or an
      // initializer in the text.
      if (template.shouldBeInitialized() && StringUtil.isEmpty(defaultValue) && StringUtil.isEmpty(initializer)) {
        return newValidation("refactoring.parameter.validation.no.default.value", parameterText);
      }

      if (parameter.isPassByRef() && !canBePassByRef(project, defaultValue)) {
        return newValidation("refactoring.parameter.validation.pass.by.reference");
      }
    }
    return null;
  }

  /**
   * A by-reference parameter's default value has to be a lone variable: the text is parsed as a
   * Variable and must match it after trimming, so "$x" passes, "$x + 1" fails, and an empty value
   * passes.
   */
  private static boolean canBePassByRef(@NotNull Project project, @Nullable String expression) {
    if (StringUtil.isNotEmpty(expression)) {
      assert expression != null;

      Variable variable = PhpPsiElementFactory.createFirstFromText(project, Variable.class, expression);
      return variable != null && expression.trim().equals(variable.getText().trim());
    }
    return true;
  }

  /**
   * Runs only the shared syntax checks, not the list-wide ones in validate, and updates each
   * template right after it passes; templates before the first failing one are therefore already
   * updated when an error is returned.
   */
  @Nullable
  public static ValidationInfo validateAndCommit(@NotNull Project project, @NotNull List<? extends PhpParameterTemplate> templates) {
    for (PhpParameterTemplate template : templates) {
      String parameterText = template.getParameterPreviewText();
      Parameter parameter = constructParameter(project, parameterText);

      if (parameter == null) return newValidation("refactoring.parameter.validation", parameterText);

      String type = PhpRefactoringUtil.getParameterTypeDeclarationString(parameter);
      String initializer = getInitializer(parameter);
      ValidationInfo simpleValidation = simpleValidation(project, parameter, parameterText, type, initializer, template.getDefaultValue());
      if (simpleValidation != null) return simpleValidation;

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
    // The parser may stop early on the text, so the parameter's text must equal the input exactly;
    // for example "$a, $b" yields a parameter "$a" and fails here.
    if (!newParameter.getText().equals(parameterText)) {
      return newValidation("refactoring.parameter.validation", parameterText);
    }
    String name = newParameter.getName();

    if (!PhpNameUtil.isValidParameterName(name)) {
      return newValidation("validation.invalid.identifier", name);
    }

    // Class types are checked by parsing them in the extends clause of a dummy class; array and
    // callable skip this, and a null reference list means the type did not parse.
    if (StringUtil.isNotEmpty(type) && !isPrimitiveParameterType(type)) {
      List<ClassReference> elements =
        PhpPsiElementFactory.createPhpPsiFromText(project, ExtendsList.class, "class A extends " + type + " {}").getReferenceElements();
      if (elements == null) {
        return newValidation("refactoring.parameter.validation.type", type);
      }
    }

    if (!validateExpression(project, initializer)) {
      return newValidation("refactoring.parameter.validation.initializer", initializer);
    }

    if (!validateExpression(project, defaultValue)) {
      return newValidation("refactoring.parameter.validation.default.value", defaultValue);
    }
    return null;
  }

  private static boolean isPrimitiveParameterType(@NotNull String type) {
    String fqn = PhpLangUtil.toFQN(type);
    return PhpType.isArray(fqn) || "\\callable".equals(fqn);
  }

  /**
   * An empty or null expression is accepted; otherwise the first parsed PhpExpression must cover
   * the whole trimmed text, so trailing tokens the parser left out cause a failure.
   */
  private static boolean validateExpression(@NotNull Project project, @Nullable String expression) {
    if (StringUtil.isNotEmpty(expression)) {
      assert expression != null;

      PhpExpression expressionElement = PhpPsiElementFactory.createFirstFromText(project, PhpExpression.class, expression);
      return expressionElement != null && expression.trim().equals(expressionElement.getText().trim());
    }
    return true;
  }

  private static ValidationInfo newValidation(@NotNull String messagePath, Object... parameters) {
    return new ValidationInfo(PhpBundle.message(messagePath, parameters));
  }

  @Nullable
  private static Parameter constructParameter(@NotNull Project project, @NotNull String parameter) {
    // An empty preview gives null, which both callers report as an unparseable parameter.
    if (StringUtil.isEmpty(parameter)) return null;

    StringBuilder builder = new StringBuilder();

    // The text is wrapped as the parameter list of a dummy function so the PHP parser builds a
    // real Parameter element.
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
