/*
 * Flags assertContains and assertNotContains calls whose needle and haystack are both strings and
 * suggests the string-specific PHPUnit assertion. It plugs into the base inspection through
 * overrides. The overrides declare the supported types, the specialised names, the optional
 * parameters and their positions, and the quick fix chosen from which optional parameters differ
 * from their defaults. declareProblemType adds the string check before deferring to the base.
 */
package com.jetbrains.php.lang.inspections.phpunit;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.phpunit.quickfix.AssertParameter;
import com.jetbrains.php.lang.inspections.phpunit.quickfix.PhpUnitDropOptionalParametersQuickFix;
import com.jetbrains.php.lang.inspections.phpunit.quickfix.PhpUnitReplaceAssertMethodReferenceQuickFix;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Set;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitAssertContainsInspection extends PhpUnitAssertInspectionBase {

  @Override
  protected boolean isSupportedAssertType(@NotNull AssertType assertType) {
    return assertType == AssertType.ASSERT_CONTAINS || assertType == AssertType.ASSERT_NOT_CONTAINS;
  }

  @Override
  protected Set<String> getSpecializedAssertMethodNames() {
    return SPECIALIZED_ASSERT_METHOD_NAMES;
  }

  private static final Set<String> SPECIALIZED_ASSERT_METHOD_NAMES = ContainerUtil.set(
    "assertStringContainsString",
    "assertStringNotContainsString",
    "assertStringContainsStringIgnoringCase",
    "assertStringNotContainsStringIgnoringCase"
  );

  @Override
  protected void declareProblemType(@NotNull MethodReference methodReference,
                                    @NotNull ProblemsHolder holder,
                                    @NotNull AssertType assertType) {
    PhpTypedElement needle = ObjectUtils.tryCast(PhpUnitAssertArrayHasKeyInspection.findArgumentWithMappedParamIndex(methodReference, 0), PhpTypedElement.class);
    PhpTypedElement haystack = ObjectUtils.tryCast(PhpUnitAssertArrayHasKeyInspection.findArgumentWithMappedParamIndex(methodReference, 1), PhpTypedElement.class);
    // Both arguments are located by parameter position, so named arguments are handled. Either one
    // missing or not a string stops the report.
    if (needle == null || haystack == null || !isString(needle) || !isString(haystack)) return;
    super.declareProblemType(methodReference, holder, assertType);
  }

  private static boolean isString(PhpTypedElement element) {
    // The type is resolved globally and must equal plain string; a union or broader type fails the
    // comparison.
    return element.getType().global(element.getProject()).equals(PhpType.STRING);
  }

  @Override
  protected boolean suitableNumberOfParameters(PsiElement[] parameters) {
    return parameters.length > 0;
  }

  @Override
  @NotNull
  protected Stream<AssertParameter> possibleNonDefaultParameters() {
    return StreamEx.of(AssertParameter.IGNORE_CASE);
  }

  @Override
  protected int getParameterIndex(AssertParameter assertParameter) {
    // The parameter position is the enum ordinal of AssertParameter, so it depends on that enum's
    // declaration order.
    return assertParameter.ordinal();
  }

  @Override
  @Nullable
  protected LocalQuickFix getAssertEqualsQuickFix(@NotNull Set<AssertParameter> nonDefaultParametersSet, @NotNull AssertType assertType) {
    String newMethodName = addStringPartsToName(assertType.toString());
    // With every optional parameter at its default, the optional ones are dropped and the method
    // is renamed.
    if (nonDefaultParametersSet.isEmpty()) {
      return new PhpUnitDropOptionalParametersQuickFix(newMethodName,
                                                         PhpBundle.message("quickfix.phpunit.replace.current.method.with.alternative",
                                                                           newMethodName));
    }
    else if (ContainerUtil.getOnlyItem(nonDefaultParametersSet) == AssertParameter.IGNORE_CASE) {
      // A non-default ignore-case flag selects the IgnoringCase variant of the name. The value 3
      // is passed as the parameter count.
      return new PhpUnitReplaceAssertMethodReferenceQuickFix(newMethodName + AssertParameter.IGNORE_CASE.getMethodNameSuffix(), 3);
    }
    // Any other combination of non-default parameters gets no quick fix.
    return null;
  }

  /**
   * The choice rests only on the "assertNot" prefix. "assertNotContains" maps to
   * assertStringNotContainsString, and "assertContains" maps to assertStringContainsString.
   */
  private static String addStringPartsToName(String methodName) {
    return methodName.startsWith("assertNot") ? "assertStringNotContainsString" : "assertStringContainsString";
  }
}
