/*
 * Checks preconditions on PHP names, PSI scopes and types through the shared logger's assertTrue,
 * which reports a message quoting the offending value when a check fails. Each static method
 * checks a single rule and holds no state.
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

    public static void assertFqn(@NotNull String name) {
        LOG.assertTrue(PhpLangUtil.isFqn(name), "The method designed for fully qualified names only. Got \"" + name + "\".");
    }

    /**
     * The logger is created when the class loads, so the methods declared above it can use it at
     * call time.
     */
    private static final Logger LOG = Logger.getInstance("com.jetbrains.php.util.PhpContractUtil");

    /**
     * A null name skips the check entirely, so it passes.
     */
    public static void assertNoQualifier(@Nullable String name) {
        if (name != null)
            LOG.assertTrue(!PhpCodeInsightUtil.hasQualifier(name), "The method designed for unqualified names only. Got \"" + name + "\".");
    }

    public static void assertHasQualifier(@NotNull String qualifiedName) {
        LOG.assertTrue(PhpCodeInsightUtil.hasQualifier(qualifiedName), "The method designed for names with qualifiers only. Got \"" + qualifiedName + "\".");
    }

    public static void assertScopeForUseOperator(@NotNull PhpPsiElement phpPsiElement) {
        LOG.assertTrue(PhpCodeInsightUtil.isScopeForUseOperator(phpPsiElement), "The method designed for scope for use operator. Got \"" + phpPsiElement.getClass().getSimpleName() + "\".");
    }

    /**
     * An empty argument list checks nothing, and each incomplete type produces its own report.
     */
    public static void assertCompleteType(@NotNull PhpType... types) {
        for (PhpType type : types) {
            LOG.assertTrue(type.isComplete(), "The method designed for complete types only. Please invoke global() before passing the object to the method");
        }
    }
}
