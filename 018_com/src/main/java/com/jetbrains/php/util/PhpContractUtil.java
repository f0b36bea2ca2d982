/*
 * Precondition checks that other code calls at the start of methods to state what kind of PHP
 * name, element or type it accepts. Each check evaluates a predicate from PhpCodeInsightUtil,
 * PhpLangUtil or PhpType and passes the result to LOG.assertTrue. A violation is reported with the
 * offending value in the message, so callers do not have to test and throw themselves.
 */
package com.jetbrains.php.util;

import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpContractUtil {

  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.util.PhpContractUtil");

  private PhpContractUtil() {
    // cannot be initialized
  }

  public static void assertNoQualifier(@Nullable String name) {
    // A null name passes without any check, so callers may forward optional names unchanged.
    if (name == null) return;
    LOG.assertTrue(!PhpCodeInsightUtil.hasQualifier(name),
                   "The method designed for unqualified names only. Got \""+name+"\".");
  }

  public static void assertHasQualifier(@NotNull String qualifiedName) {
    LOG.assertTrue(PhpCodeInsightUtil.hasQualifier(qualifiedName),
                   "The method designed for names with qualifiers only. Got \""+qualifiedName+"\".");
  }

  public static void assertFqn(@NotNull String name) {
    LOG.assertTrue(PhpLangUtil.isFqn(name), "The method designed for fully qualified names only. Got \""+name+"\".");
  }

  public static void assertScopeForUseOperator(@NotNull PhpPsiElement element) {
    LOG.assertTrue(PhpCodeInsightUtil.isScopeForUseOperator(element),
                   "The method designed for scope for use operator. Got \""+element.getClass().getSimpleName()+"\".");
  }

  /**
   * With no arguments the loop runs zero times and nothing is checked; each incomplete type
   * produces its own report.
   */
  public static void assertCompleteType(@NotNull PhpType... types) {
    for (PhpType type : types) {
      LOG.assertTrue(type.isComplete(),
                     "The method designed for complete types only. Please invoke global() before passing the object to the method");
    }
  }
}
