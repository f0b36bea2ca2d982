/*
 * Works out the PHP type of a PSI element. The public getType overloads build a fresh
 * PhpTypeAnalyserVisitor and return the result through createImmutableType. The private getType
 * reads types from stubs first: member, constant, function, parameter and doc-tag stubs go through
 * gist data memoised in the project TYPE_CACHE, and other typed stubs return their own type. When
 * no stub type is found, getTypeCached looks up TYPE_CACHE and on a miss runs getTypeFromAST under
 * RECURSION_GUARD, which merges the analyser's AST type with the contributions of three
 * generations of type providers. getDeclaredType is a separate path with its own guard and the
 * declared-type analyser.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.diagnostic.PluginException;
import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.RecursionGuard;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpCaches;
import com.jetbrains.php.codeInsight.typeInference.PhpDeclaredTypeAnalyserVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;
import com.jetbrains.php.lang.psi.resolve.types.exclusions.PhpTypeInferenceExclusions;
import com.jetbrains.php.lang.psi.stubs.PhpConstantStub;
import com.jetbrains.php.lang.psi.stubs.PhpFunctionStub;
import com.jetbrains.php.lang.psi.stubs.PhpMemberStub;
import com.jetbrains.php.lang.psi.stubs.PhpParameterStub;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;
import com.jetbrains.php.lang.psi.stubs.indexes.gist.PhpElementStubGist;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpTypeInfo {
  public static final Logger LOG = Logger.getInstance(PhpTypeInfo.class);

  /**
   * Guard keyed by element. Re-entering doPreventingRecursion for an element already on its stack
   * returns null, which callers turn into PhpType.EMPTY. getTypeCached also reads its stack depth
   * to detect runaway recursion.
   */
  private static final RecursionGuard<PsiElement> RECURSION_GUARD = RecursionManager.createGuard("php.type.info");
  /**
   * Separate guard, so a declared-type request and an inferred-type request for the same element
   * do not block each other.
   */
  private static final RecursionGuard<PsiElement> DECLARED_RECURSION_GUARD = RecursionManager.createGuard("php.declared.type.info");

  public static PhpType getType(final @Nullable PsiElement psi) {
    return getType(psi, new PhpTypeAnalyserVisitor()).createImmutableType();
  }

  /**
   * Same as getType(psi), for a request made while stackDepth type requests are already under way.
   */
  public static PhpType getType(final @Nullable PsiElement psi, final int stackDepth) {
    return getType(psi, new PhpTypeAnalyserVisitor(stackDepth)).createImmutableType();
  }

  /**
   * The type the code declares for the element (a typed stub's type, else what the declared-type
   * analyser finds), for a request made while stackDepth type requests are already under way.
   */
  public static @NotNull PhpType getDeclaredType(final @Nullable PsiElement psi, final int stackDepth) {
    // Throws ProcessCanceledException if the running operation has been cancelled.
    ProgressManager.checkCanceled();
    if (psi == null) {
      return PhpType.EMPTY;
    }
    // A green stub is available without loading the AST, so a typed stub answers the request
    // without running the analyser.
    if (psi instanceof StubBasedPsiElementBase
        && ((StubBasedPsiElementBase<?>) psi).getGreenStub() instanceof PhpTypedStub typedStub) {
      return typedStub.getType();
    }
    PhpType type = DECLARED_RECURSION_GUARD.doPreventingRecursion(psi, true, () -> {
      PhpDeclaredTypeAnalyserVisitor analyser = new PhpDeclaredTypeAnalyserVisitor(stackDepth);
      psi.accept(analyser);
      return analyser.getType();
    });
    // A null result means psi was already being analysed under this guard; it becomes EMPTY.
    return ObjectUtils.notNull(type, PhpType.EMPTY);
  }

  private static PhpType getType(final @Nullable PsiElement psi, final PhpTypeAnalyserVisitor analyser) {
    ProgressManager.checkCanceled();

    if (psi == null) {
      return PhpType.EMPTY;
    }

    // Project-wide element-to-type map, shared with getTypeCached, which both reads it and fills
    // it.
    Map<PsiElement, PhpType> type_cache = PhpCaches.getInstance(psi.getProject()).TYPE_CACHE;
    PhpType type = null;

    if (psi instanceof StubBasedPsiElementBase) {
      final StubElement stub = ((StubBasedPsiElementBase) psi).getGreenStub();

      // For these stub kinds the gist result is memoised in type_cache. If the gist yields null,
      // control falls through to AST inference below.
      if (shouldUseGistForStubElement(stub)) {
        type = type_cache.get(psi);

        if (type == null) {
          type = PhpElementStubGist.Companion.getInstance(psi.getProject()).getDataFromGist(stub);

          if (type != null) {
            type_cache.put(psi, type);
          }
        }
      }
      else if (stub instanceof PhpTypedStub) {
        // Other typed stubs return their stored type directly, without touching the cache.
        return ((PhpTypedStub) stub).getType();
      }

      // Only the gist branch can make type non-null here.
      if (type != null) {
        return type;
      }
    }

    return getTypeCached(psi, analyser, type_cache);
  }

  /**
   * True for five stub kinds; a null stub gives false, because instanceof is false for null.
   */
  private static boolean shouldUseGistForStubElement(final StubElement<?> stub) {
    return
      stub instanceof PhpMemberStub
      || stub instanceof PhpConstantStub
      || stub instanceof PhpFunctionStub
      || stub instanceof PhpParameterStub
      || stub instanceof PhpDocTagStub;
  }

  /**
   * The exclusion check comes before the cache lookup, so excluded elements always get EMPTY even
   * if a type was cached for them. On a hit the stored type is returned; on a miss it is computed
   * and possibly stored.
   */
  public static PhpType getTypeCached(final @NotNull PsiElement psi, final PhpTypeAnalyserVisitor analyser, final Map<PsiElement, PhpType> type_cache) {
    if (PhpTypeInferenceExclusions.isExcludedFromTypeInference(psi)) {
      return PhpType.EMPTY;
    }

    PhpType type = type_cache.get(psi);

    if (type == null) {
      // Records the recursion state, so that mayCacheNow can later report whether a recursion was
      // prevented during this computation, which would leave the result incomplete.
      final RecursionGuard.StackStamp mark = RecursionManager.markStack();
      final List<? extends PsiElement> currentStack = RECURSION_GUARD.currentStack(); // psi elements for which we called getType() recursively
      // With more than 100 elements already on the guard stack, inference is skipped and the
      // result falls to EMPTY at the null check below.
      if (currentStack.size() > 100) {
        // infinite recursion?
        final PsiElement top = currentStack.get(0);
        LOG.debug("RECURSION LIMIT for " + top + " `" + top.getText() + "`:" + top.getTextOffset() + " on " + psi + " `" + StringUtil.trimLog(psi.getText(), 50) + "`:" + psi.getTextOffset() + "+" + psi.getTextLength() + " in " + PsiUtilCore.getVirtualFile(psi));
        // disable caching for psi element just before where stack > 100
        RECURSION_GUARD.prohibitResultCaching(psi);
      }
      else {
        // false skips the exclusion check, which was already done on entry.
        type = getTypeFromAST(psi, analyser, false); 
      }
      if (type == null) {
        type = PhpType.EMPTY;
      }
      // Crude size cap: once the cache holds more than 7000 entries it is emptied entirely, and
      // the current result may then be the first entry put back.
      if (type_cache.size() > 7000) {
        type_cache.clear();
      }
      // store a result of computation in the cache only when the guard allows it and the element
      // is not the innermost one still on the guard stack (its result is only an empty placeholder)
      if (mark.mayCacheNow() && psi != ContainerUtil.getLastItem(RECURSION_GUARD.currentStack())) {
        type_cache.put(psi, type);
      }

    }

    return type;
  }

  /**
   * Same as the three-argument form with the exclusion check enabled.
   */
  public static @NotNull PhpType getTypeFromAST(final @NotNull PsiElement psi, final PhpTypeAnalyserVisitor typeAnalyser) {
    return getTypeFromAST(psi, typeAnalyser, true);
  }

  /**
   * Order of merging: the analyser's AST type, then PhpTypeProvider4 results (added into analysed
   * and kept in providedTypes), then PhpTypeProvider3 results in the same accumulator. If anything
   * was collected, the method returns there. PhpTypeProvider2 is consulted only when neither newer
   * generation contributed.
   */
  public static @NotNull PhpType getTypeFromAST(final @NotNull PsiElement psi, final PhpTypeAnalyserVisitor typeAnalyser,
                                                boolean performExclusionCheck) {
    if (performExclusionCheck && PhpTypeInferenceExclusions.isExcludedFromTypeInference(psi)) {
      return PhpType.EMPTY;
    }

    // The whole computation runs under the guard; re-entry for the same psi yields null, which
    // becomes EMPTY at the return.
    PhpType type = RECURSION_GUARD.doPreventingRecursion(psi, true, () -> {
      PhpType providedTypes = new PhpType(); // types collected from the type providers

      PhpType analysed = typeAnalyser.getTypeFromAST(psi);

      {
        final List<PhpTypeProvider4> providersList = typeAnalyser.getTypeProviders(psi);

        for (PhpTypeProvider4 provider : providersList) {
          try {
            ProgressManager.checkCanceled();
            final PhpType belowType = provider.getType(psi);
            if (belowType != null && !belowType.isEmpty() && LOG.isTraceEnabled()) {
              LOG.trace("TypeProvider4 " + provider.getClass() + " +'" + belowType + " @" + psi);
            }
            // Mixed is stripped from provider results only when the analyser asks for it through
            // filterOutMixed.
            providedTypes.add(belowType != null && typeAnalyser.filterOutMixed() ? belowType.filterMixed() : belowType);
          }
          catch (ProcessCanceledException e) {
            // Cancellation is rethrown unchanged, so it still reaches the caller instead of being
            // wrapped below.
            throw e;
          }
          catch (Throwable e) {
            // Any other failure is wrapped in a PluginException attributed to the provider's
            // class, naming the element text.
            throw PluginException.createByClass("TypeProvider contract violation? by " + provider.getClass() + " on " + psi.getText(), e, provider.getClass());
          }
        }

        if (!providedTypes.isEmpty()) {
          analysed = analysed.add(providedTypes);
        }
      }

      {
        for (final PhpTypeProvider3 provider : PhpTypeProvider3.EP_NAME.getExtensionList()) {
          try {
            ProgressManager.checkCanceled();
            // The provider with this key is skipped unless the registry flag is enabled.
            if ('\u0196' == provider.getKey() && !Registry.is("php.enable.php.toolbox.type.provider")) {
              continue;
            }
            final PhpType belowType = provider.getType(psi);
            if (belowType != null && !belowType.isEmpty() && LOG.isTraceEnabled()) {
              LOG.trace("TypeProvider3 " + provider.getClass() + " +'" + belowType + " @" + psi);
            }
            providedTypes.add(belowType);
          }
          catch (ProcessCanceledException e) {
            throw e;
          }
          catch (Throwable e) {
            throw PluginException.createByClass("TypeProvider contract violation? by " + provider.getClass() + " on " + psi.getText(), e, provider.getClass());
          }
        }

        // Returning here means PhpTypeProvider2 results are never added once a PhpTypeProvider4 or
        // PhpTypeProvider3 result exists.
        if (!providedTypes.isEmpty()) {
          return analysed.add(providedTypes);
        }
      }

      for (final PhpTypeProvider2 provider : PhpTypeProvider2.EP_NAME.getExtensionList()) {
        ProgressManager.checkCanceled();
        String providerType = provider.getType(psi);
        if (providerType != null) {
          // Each alternative in the provider's string becomes a signature made of '#', the
          // provider key and the part; for a key k and the result "A|B" the signatures are "#kA"
          // and "#kB".
          StringUtil.split(providerType, "|").stream()
            .map(s -> "#" + provider.getKey() + s)
            .forEach(providedTypes::add);
        }
      }

      return providedTypes.isEmpty() ? analysed : analysed.add(providedTypes);
    });

    return ObjectUtils.notNull(type, PhpType.EMPTY);
  }
}
