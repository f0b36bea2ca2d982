/*
 * Computes the PHP type of a PSI element and memoises it in a project-wide map. A public call
 * starts with a fresh analyser. An element whose loaded stub stores a type answers from that stub;
 * any other element goes through the cache lookup, which on a miss runs a recursion-guarded
 * computation. That computation merges the analyser's own AST result with type-provider
 * contributions in a fixed order: first the analyser-supplied providers and the registered
 * third-generation providers, then the second-generation providers only when the first two groups
 * add nothing. One shared recursion guard cuts off deep or cyclic computations and decides whether
 * a result may be cached.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.diagnostic.PluginException;
import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.RecursionGuard;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpCaches;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class to collect various type sources
 * The result is combined in PhpType:
 * <ul>
 *   <li>for PHP and specifically for PHPDoc, use {@link PhpTypeAnalyserVisitor}</li>
 *   <li>For specific types with simple signature references internal type resolution, use {@link PhpTypeProvider2}</li>
 *   <li>For specific types with full type providers, use {@link PhpTypeProvider3}</li>
 * </ul>
 */
public final class PhpTypeInfo {
  public static final Logger LOG = Logger.getInstance(PhpTypeInfo.class);

  /**
   * This guard is keyed by element and shared by every computation here. Re-entering an element
   * that is already being computed makes doPreventingRecursion return null, and the guard's stack
   * depth drives the limit in getTypeCached.
   */
  private final static RecursionGuard<PsiElement> RECURSION_GUARD = RecursionManager.createGuard("php.type.info");

  @SuppressWarnings("unused")
  public static PhpType getType(@Nullable PsiElement psi) {
    // Each public call gets its own analyser, and the mutable result is handed out as an immutable
    // type.
    return getType(psi, new PhpTypeAnalyserVisitor()).createImmutableType();
  }

  private static PhpType getType(@Nullable PsiElement psi, PhpTypeAnalyserVisitor analyser) {
    // A type request can recurse through many elements, so it checks for cancellation before doing
    // any work.
    ProgressManager.checkCanceled();

    if (psi == null) {
      return PhpType.EMPTY;
    }

    Map<PsiElement, PhpType> type_cache = PhpCaches.getInstance(psi.getProject()).TYPE_CACHE;

    if (psi instanceof StubBasedPsiElementBase) {
      // getGreenStub returns a stub only when one is already loaded. A typed stub's stored type
      // bypasses both the cache and the analysis.
      StubElement stub = ((StubBasedPsiElementBase<?>)psi).getGreenStub();

      if (stub instanceof PhpTypedStub) {
        return ((PhpTypedStub)stub).getType();
      }
    }

    return getTypeCached(psi, analyser, type_cache);
  }

  /**
   * Returns the cached type of the element, computing and caching it when absent
   */
  public static PhpType getTypeCached(@NotNull PsiElement psi, PhpTypeAnalyserVisitor analyser, Map<PsiElement, PhpType> type_cache) {
    PhpType type = type_cache.get(psi);

    if (type == null) {
      final RecursionGuard.StackStamp mark = RecursionManager.markStack();

      List<? extends PsiElement> currentStack = RECURSION_GUARD.currentStack();
      // The limit is 100 elements nested on the guard stack, counting the computations still in
      // progress above this one.
      if (currentStack.size() > 100) {
        PsiElement top = currentStack.get(0);
        LOG.debug("RECURSION LIMIT for " + top +
                  " `" + top.getText() + "`:" + top.getTextOffset() +
                  " on " + psi + " `" + StringUtil.trimLog(psi.getText(), 50) + "`:" + psi.getTextOffset() + "+" + psi.getTextLength() +
                  " in " + PsiUtilCore.getVirtualFile(psi));
        // Past the limit, nothing is computed, and the type falls through to EMPTY below.
        // prohibitResultCaching marks this element so that results depending on the cut-short
        // computation are not memoised.
        RECURSION_GUARD.prohibitResultCaching(psi);
      }
      else {
        type = getTypeFromAST(psi, analyser);
      }

      if (type == null) {
        type = PhpType.EMPTY;
      }

      // The map is cleared wholesale instead of evicting single entries. Because the check runs
      // before a put, the map holds at most 7001 entries: at 7001, the next miss clears it and
      // stores one entry.
      if (type_cache.size() > 7 * 1000) {
        type_cache.clear();
      }

      // Results computed while a recursion was cut short may be partial; they are cached only when
      // the guard allows it and the element is not the innermost one still on the guard stack.
      if (mark.mayCacheNow() && psi != ContainerUtil.getLastItem(RECURSION_GUARD.currentStack())) {
        type_cache.put(psi, type);
      }
    }

    return type;
  }

  public static @NotNull PhpType getTypeFromAST(@NotNull PsiElement psi, PhpTypeAnalyserVisitor typeAnalyser) {
    // Passing true lets the guard memoise nested results. If psi is already on the guard stack,
    // the call returns null instead of recursing, and the last line maps that to EMPTY.
    PhpType result = RECURSION_GUARD.doPreventingRecursion(
      psi,
      true, () -> {
        PhpType type = new PhpType();

        // The analyser's AST result is the base. Provider contributions are gathered separately in
        // type and merged into it only when non-empty.
        PhpType analysed = typeAnalyser.getTypeFromAST(psi);

        for (PhpTypeProvider4 provider : typeAnalyser.getTypeProviders(psi)) {
          try {
            ProgressManager.checkCanceled();
            PhpType phpType = provider.getType(psi);
            if (phpType != null && !phpType.isEmpty()) {
              if (LOG.isTraceEnabled()) {
                LOG.trace("TypeProvider4 " + provider.getClass() + " +'" + phpType + " @" + psi);
              }
            }
            // When the analyser asks for it, mixed is stripped from each provider's contribution
            // before merging.
            type.add(phpType != null && typeAnalyser.filterOutMixed() ? phpType.filterMixed() : phpType);
          }
          catch (ProcessCanceledException e) {
            // Cancellation must propagate unchanged, so it is rethrown before the generic handler
            // can wrap it.
            throw e;
          }
          catch (Throwable e) {
            // Any other failure is rethrown as a PluginException tied to the provider's class, so
            // the error is attributed to that provider.
            throw PluginException.createByClass("TypeProvider contract violation? by " + provider.getClass() + " on " + psi.getText(), e, provider.getClass());
          }
        }
        if (!type.isEmpty()) {
          analysed = analysed.add(type);
        }

        for (PhpTypeProvider3 provider : PhpTypeProvider3.EP_NAME.getExtensionList()) {
          try {
            ProgressManager.checkCanceled();
            PhpType phpType = provider.getType(psi);
            if (phpType != null && !phpType.isEmpty()) {
              if (LOG.isTraceEnabled()) {
                LOG.trace("TypeProvider3 " + provider.getClass() + " +'" + phpType + " @" + psi);
              }
            }
            type.add(phpType);
          }
          catch (ProcessCanceledException e) {
            throw e;
          }
          catch (Throwable e) {
            throw PluginException.createByClass("TypeProvider contract violation? by " + provider.getClass() + " on " + psi.getText(), e, provider.getClass());
          }
        }
        // type still holds the first group's contributions. So a non-empty result from either
        // provider group returns here, and the second-generation providers are never consulted.
        if (!type.isEmpty()) {
          return analysed.add(type);
        }

        for (PhpTypeProvider2 provider : PhpTypeProvider2.EP_NAME.getExtensionList()) {
          ProgressManager.checkCanceled();
          String phpType = provider.getType(psi);

          if (phpType != null) {
            // Second-generation providers return pipe-separated signatures, and each part is
            // prefixed with "#" and the provider key. For example, with key k, "A|B" becomes "#kA"
            // and "#kB".
            StringUtil.split(phpType, "|").stream()
              .map(s -> "#" + provider.getKey() + s)
              .forEach(type::add);
          }
        }

        if (!type.isEmpty()) {
          return analysed.add(type);
        }

        // No provider contributed, so the analyser's result stands alone.
        return analysed;
      });

    return ObjectUtils.notNull(result, PhpType.EMPTY);
  }
}
