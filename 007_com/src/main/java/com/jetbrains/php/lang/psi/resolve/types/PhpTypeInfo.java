/*
 * Looks up and caches per project the type of a PSI element, and its declared type, in two
 * separate maps. Each lookup checks the cache, then a typed stub. Otherwise it computes the type
 * under RecursionManager: getType asks the PhpTypeProvider2 extensions first and uses
 * PhpTypeAnalyserVisitor only when none answers, while getDeclaredType always uses
 * PhpDeclaredTypeAnalyserVisitor. Only computed results, including EMPTY on recursion, are stored
 * in the cache.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.StubElement;
import com.jetbrains.php.PhpCaches;
import com.jetbrains.php.codeInsight.typeInference.PhpDeclaredTypeAnalyserVisitor;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTypeInfo {
    /**
     * Passed as the memoize flag to RecursionManager.doPreventingRecursion.
     */
    private static final boolean CACHE_TYPE_INFO = true;

    public static PhpType getType(@Nullable final PsiElement psi, final int stackDepth) {
        // Throws if the current progress has been canceled, so long type computations stop early.
        ProgressManager.checkCanceled();
        if (psi == null) {
            return PhpType.EMPTY;
        }
        Map<PsiElement, PhpType> type_cache = PhpCaches.getInstance(psi.getProject()).TYPE_CACHE;

        PhpType result = type_cache.get(psi);
        // A type read from a stub is returned without being put in the cache.
        if (result == null && psi instanceof StubBasedPsiElement) {
            StubElement stub = ((StubBasedPsiElement) psi).getStub();
            if (stub != null && stub instanceof PhpTypedStub) {
                result = ((PhpTypedStub) stub).getType();
            }
        }

        if (result == null) {
            // doPreventingRecursion returns null when this element is already being computed
            // further up the stack; that null becomes EMPTY below and is cached.
            result = RecursionManager.doPreventingRecursion(psi, CACHE_TYPE_INFO, new Computable.NotNullCachedComputable<PhpType>() {
                @NotNull
                @Override
                protected PhpType internalCompute() {
                    PhpType providedTypes = new PhpType();
                    // Each answering provider adds its answer prefixed by # and its key. If any
                    // provider answers, the visitor is not run.
                    for (PhpTypeProvider2 provider : Extensions.getExtensions(PhpTypeProvider2.EP_NAME)) {
                        final String type = provider.getType(psi);
                        if (type != null) {
                            providedTypes.add("#" + provider.getKey() + type);
                        }
                    }
                    if (!providedTypes.isEmpty()) {
                        return providedTypes;
                    }

                    PhpTypeAnalyserVisitor typeAnalyser = new PhpTypeAnalyserVisitor(stackDepth);
                    psi.accept(typeAnalyser);
                    return typeAnalyser.getType();
                }
            });
            if (result == null) {
                result = PhpType.EMPTY;
            }
            // The whole map is emptied rather than trimmed once it holds more than 7000 entries,
            // so it never grows past 7001.
            if (type_cache.size() > 7000) {
                type_cache.clear();
            }
            type_cache.put(psi, result);
        }
        return result;
    }

    @NotNull
    public static PhpType getDeclaredType(@Nullable final PsiElement psi, final int stackDepth) {
        ProgressManager.checkCanceled();
        if (psi == null) {
            return PhpType.EMPTY;
        }
        Map<PsiElement, PhpType> type_cache = PhpCaches.getInstance(psi.getProject()).DECLARED_TYPE_CACHE;

        PhpType result = type_cache.get(psi);
        if (result == null && psi instanceof StubBasedPsiElement) {
            StubElement stub = ((StubBasedPsiElement) psi).getStub();
            if (stub != null && stub instanceof PhpTypedStub) {
                result = ((PhpTypedStub) stub).getType();
            }
        }

        if (result == null) {
            result = RecursionManager.doPreventingRecursion(psi, CACHE_TYPE_INFO, new Computable.NotNullCachedComputable<PhpType>() {
                @NotNull
                @Override
                protected PhpType internalCompute() {
                    // Declared types come only from the declared-type visitor; type providers are
                    // not consulted.
                    PhpDeclaredTypeAnalyserVisitor typeAnalyser = new PhpDeclaredTypeAnalyserVisitor(stackDepth);
                    psi.accept(typeAnalyser);
                    return typeAnalyser.getType();
                }
            });
            if (result == null) {
                result = PhpType.EMPTY;
            }
            if (type_cache.size() > 7000) {
                type_cache.clear();
            }
            type_cache.put(psi, result);
        }
        return result;
    }
}
