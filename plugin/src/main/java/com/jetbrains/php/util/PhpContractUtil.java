package com.jetbrains.php.util;

import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Assertions on the contracts of names, scopes and types passed between methods.
 */
public final class PhpContractUtil {

  private PhpContractUtil() {
    // no instances
  }

  /**
   * A failed check is reported through this logger's assertTrue; the methods themselves go on and
   * return normally.
   */
  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.util.PhpContractUtil");

  /**
   * Checks that string is fqn or reports a contract violation
   * @param name data to be fqn
   */
  public static void assertFqn (@NotNull final String name) {
    // The message is built on every call, even when the check passes.
    LOG.assertTrue(
      PhpLangUtil.isFqn(name),
      "The method designed for fully qualified names only. Got \"" + name + "\"."
    );
  }

  /**
   * Checks that string does not have qualifier or reports a contract violation
   * @param name data to be without qualifier
   */
  public static void assertNoQualifier (@Nullable final String name) {
    // Null is accepted silently, as if it had no qualifier.
    if (name != null) {
      LOG.assertTrue(
        !PhpCodeInsightUtil.hasQualifier(name),
        "The method designed for unqualified names only. Got \"" + name + "\"."
      );
    }
  }

  /**
   * Checks that string has qualifier or reports a contract violation
   * @param qualifiedName data to be with qualifier
   */
  public static void assertHasQualifier (@NotNull final String qualifiedName) {
    LOG.assertTrue(
      PhpCodeInsightUtil.hasQualifier(qualifiedName),
      "The method designed for names with qualifiers only. Got \"" + qualifiedName + "\"."
    );
  }

  /**
   * Checks that the scope is expected for adding use statement
   */
  public static void assertScopeForUseOperator(@NotNull final PhpPsiElement phpPsiElement) {
    // The message names only the element's class, not its text.
    LOG.assertTrue(
      PhpCodeInsightUtil.isScopeForUseOperator(phpPsiElement),
      "The method designed for scope for use operator. Got \"" + phpPsiElement.getClass().getSimpleName() + "\"."
    );
  }

  /**
   * Checks that the type is resolved to the end
   */
  public static void assertCompleteType(@NotNull PhpType... types) {
    // Each type is checked on its own, so every incomplete type gets its own report. No arguments
    // means nothing is checked.
    for (PhpType type : types) {
      LOG.assertTrue(
        type.isComplete(),
        "The method designed for complete types only. Please invoke global() before passing the object to the method");
    }
  }
}
