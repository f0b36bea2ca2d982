/*
 * Reports PHPUnit assert calls that pass optional trailing arguments and offers a quick fix that
 * drops them or moves a single option into a specialized method name. Subclasses choose the assert
 * types, the specialized names that must exist, the optional parameters to check and where those
 * parameters sit. The visitor is built only when PHPUnit's Assert class declares every specialized
 * name. Each matching call then goes through declareProblemType, which tests each optional
 * argument against its default, builds the message and asks getAssertEqualsQuickFix for a fix.
 */
package com.jetbrains.php.lang.inspections.phpunit;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.phpunit.quickfix.AssertParameter;
import com.jetbrains.php.lang.inspections.phpunit.quickfix.PhpUnitAssertEqualsWithDeltaQuickFix;
import com.jetbrains.php.lang.inspections.phpunit.quickfix.PhpUnitDropOptionalParametersQuickFix;
import com.jetbrains.php.lang.inspections.phpunit.quickfix.PhpUnitReplaceAssertMethodReferenceQuickFix;
import com.jetbrains.php.lang.inspections.probablyBug.PhpDivisionByZeroInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpUnitAssertInspectionBase extends PhpInspection {

  private static final String DEFAULT_MAX_DEPTH = "10";
  private static final String PHPUNIT_ASSERT_FQN = "\\PHPUnit\\Framework\\Assert";

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    // Without every specialized method, a fix could point to a method that the indexed PHPUnit
    // lacks, so no call is visited at all.
    if (!existAllSpecializedAssertEqualsMethods(holder.getProject())) {
      return PsiElementVisitor.EMPTY_VISITOR;
    }

    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        AssertType assertType = AssertType.getAssertType(reference);
        if (assertType != null &&
            isSupportedAssertType(assertType) &&
            PhpUnitAssertUtil.isInsideTestClass(reference) &&
            PhpUnitAssertUtil.isImplementedInPhpUnitAssertClass(reference)) {
          declareProblemType(reference, holder, assertType);
        }
      }
    };
  }

  /**
   * Returns true as soon as a single class with the Assert FQN has, among its own valid methods,
   * every name from getSpecializedAssertMethodNames. The set is recreated for each class, so names
   * found in different classes are never combined. With no such class, it returns false.
   */
  private boolean existAllSpecializedAssertEqualsMethods(@NotNull Project project) {
    Collection<PhpClass> phpUnitAssertClasses = PhpIndex.getInstance(project).getClassesByFQN(PHPUNIT_ASSERT_FQN);
    for (PhpClass phpUnitAssertClass : phpUnitAssertClasses) {
      Set<String> curAssertEqualsMethodNames = ContainerUtil.set();
      for (Method method : phpUnitAssertClass.getOwnMethods()) {
        String methodName = method.getName();

        if (method.isValid() && getSpecializedAssertMethodNames().contains(methodName)) {
          curAssertEqualsMethodNames.add(methodName);
        }

        if (curAssertEqualsMethodNames.size() == getSpecializedAssertMethodNames().size()) {
          return true;
        }
      }
    }

    return false;
  }

  protected abstract boolean isSupportedAssertType(@NotNull AssertType assertType);

  protected abstract Set<String> getSpecializedAssertMethodNames();

  protected void declareProblemType(@NotNull MethodReference methodReference,
                                    @NotNull ProblemsHolder holder,
                                    @NotNull AssertType assertType) {
    PsiElement[] parameters = methodReference.getParameters();
    if (!suitableNumberOfParameters(parameters)) return;

    // possibleNonDefaultParameters is called again below, so an override must return a fresh
    // stream on each call, because a stream cannot be consumed twice.
    Set<AssertParameter> nonDefaultParameters = possibleNonDefaultParameters()
      .filter(p -> isNonDefaultParameter(parameters, p))
      .collect(Collectors.toCollection(() -> new LinkedHashSet<>()));

    // Names every optional parameter whose position the call reaches, whether at its default or
    // not. For example, with indices 3 and 4, a four-argument call lists only the first, as "$"
    // plus its name.
    String descriptionParameters = possibleNonDefaultParameters()
      .filter(p -> getParameterIndex(p) < parameters.length)
      .map(p -> "$" + p.getParameterName())
      .collect(Collectors.joining(", "));

    @InspectionMessage final String description = getMessage(parameters, descriptionParameters);
    // The problem is anchored on the method-name token, and a reference without one is not
    // reported.
    PsiElement identifier = PhpPsiUtil.getChildOfType(methodReference, PhpTokenTypes.IDENTIFIER);
    if (identifier == null) {
      return;
    }
    holder.registerProblem(identifier, description, getAssertEqualsQuickFix(nonDefaultParameters, assertType));
  }

  @NotNull
  @InspectionMessage
  private static String getMessage(@NotNull PsiElement[] parameters, String descriptionParameters) {
    if (StringUtil.isEmpty(descriptionParameters)) {
      return PhpBundle.message("inspection.phpunit.asserts.assertEquals.parameters.empty");
    }

    // Five or more arguments select the parameters.many message, and exactly four select
    // parameters.single.
    return parameters.length > 4 ? PhpBundle.message("inspection.phpunit.asserts.assertEquals.parameters.many", descriptionParameters)
                                 : PhpBundle.message("inspection.phpunit.asserts.assertEquals.parameters.single", descriptionParameters);
  }

  protected boolean suitableNumberOfParameters(PsiElement[] parameters) {
    // Accepts four to seven arguments inclusive.
    return parameters.length > 3 && parameters.length <= 7;
  }

  @NotNull
  protected abstract Stream<AssertParameter> possibleNonDefaultParameters();

  private boolean isNonDefaultParameter(PsiElement[] parameters, AssertParameter assertParameter) {
    final int index = getParameterIndex(assertParameter);
    // The length check stops short calls from indexing past the array, and an absent argument
    // counts as default.
    return parameters.length > index && nonDefaultParameter(assertParameter, parameters[index]);
  }

  protected int getParameterIndex(AssertParameter assertParameter) {
    // Maps ordinal 0 to index 3, the fourth argument, and continues in declaration order.
    // Subclasses may shift this.
    return assertParameter.ordinal() + 3;
  }

  private static boolean nonDefaultParameter(AssertParameter assertParameter, PsiElement parameter) {
    // Flags count as non-default only when true. DELTA is non-default unless its text matches the
    // zero pattern. MAX_DEPTH is non-default unless its text is exactly "10", so 10.0 counts as
    // non-default.
    switch (assertParameter) {
      case CANONICALIZE:
      case IGNORE_CASE:
        return PhpLangUtil.isTrue(parameter);
      case DELTA:
        return !PhpDivisionByZeroInspection.isZeroRegexp(PhpPsiUtil.getLiteralText(parameter));
      case MAX_DEPTH:
        return !StringUtil.equals(DEFAULT_MAX_DEPTH, PhpPsiUtil.getLiteralText(parameter));
    }

    // Reached for any constant without a case above.
    throw new IllegalStateException();
  }

  @Nullable
  protected LocalQuickFix getAssertEqualsQuickFix(@NotNull Set<AssertParameter> nonDefaultParametersSet,
                                                         @NotNull AssertType assertType) {
    // Every optional argument is at its default, so the arguments can simply be dropped.
    if (nonDefaultParametersSet.isEmpty()) {
      return new PhpUnitDropOptionalParametersQuickFix(assertType.toString());
    }
    else if (nonDefaultParametersSet.size() == 1) {
      // A single flag becomes a suffix on the assert type's name, and a single DELTA gets its own
      // fix.
      switch (ContainerUtil.getFirstItem(nonDefaultParametersSet)) {
        case CANONICALIZE:
          return new PhpUnitReplaceAssertMethodReferenceQuickFix(assertType + AssertParameter.CANONICALIZE.getMethodNameSuffix(),
                                                                        3);
        case IGNORE_CASE:
          return new PhpUnitReplaceAssertMethodReferenceQuickFix(assertType + AssertParameter.IGNORE_CASE.getMethodNameSuffix(),
                                                                        3);
        case DELTA:
          return new PhpUnitAssertEqualsWithDeltaQuickFix(assertType);
      }
    }

    // Two or more non-default parameters, or a lone MAX_DEPTH, get no fix, and the problem is
    // still registered with null.
    return null;
  }
}
