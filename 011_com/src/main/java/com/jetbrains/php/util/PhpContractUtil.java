/*
 * Runtime precondition checks that other code calls to confirm a name or PSI argument has the
 * expected form. Each check tests the argument with a PHP language or code-insight helper and
 * reports a failure, with a message naming the offending value, through the one shared logger.
 * None of them returns a result.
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

  private PhpContractUtil() {
  }

  /**
   * Unlike the other checks, this one calls LOG.error directly and only when the FQN test fails.
   */
  public static void assertFqn(@NotNull String name) {
    if (!PhpLangUtil.isFqn(name)) {
      LOG.error("The method designed for fully qualified names only. Got \"" + name + "\".");
    }
  }

  /**
   * Static, so it is initialised with the class before any check method can run, although it is
   * declared below the first method that uses it.
   */
  private static final Logger LOG = Logger.getInstance(PhpContractUtil.class);

  /**
   * A null name passes without any check, so callers may forward optional names as they are.
   */
  public static void assertNoQualifier(@Nullable String name) {
    if (name != null) {
      LOG.assertTrue(!PhpCodeInsightUtil.hasQualifier(name),
                     "The method designed for unqualified names only. Got \"" + name + "\".");
    }
  }

  public static void assertHasQualifier(@NotNull String qualifiedName) {
    LOG.assertTrue(PhpCodeInsightUtil.hasQualifier(qualifiedName),
                   "The method designed for names with qualifiers only. Got \"" + qualifiedName + "\".");
  }

  public static void assertScopeForUseOperator(@NotNull PhpPsiElement phpPsiElement) {
    LOG.assertTrue(PhpCodeInsightUtil.isScopeForUseOperator(phpPsiElement),
                   "The method designed for scope for use operator. Got \"" + phpPsiElement.getClass().getSimpleName() + "\".");
  }

  /**
   * An empty varargs call checks nothing, and every incomplete type in the array produces its own
   * separate report.
   */
  public static void assertCompleteType(PhpType @NotNull ... types) {
    for (@NotNull PhpType type : types) {
      LOG.assertTrue(type.isComplete(), "The method designed for complete types only. Please invoke global() before passing the object to the method");
    }
  }
}
