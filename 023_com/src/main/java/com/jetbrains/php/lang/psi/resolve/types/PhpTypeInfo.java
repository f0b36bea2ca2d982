/*
 * Computes and caches the PhpType of a PSI element. Lookup goes to the project type cache first,
 * then to a typed green stub, and only then to a fresh computation. That computation runs the type
 * analyser visitor and adds PhpTypeProvider3 results, falling back to PhpTypeProvider2, inside a
 * recursion guard.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.RecursionGuard;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.PhpCaches;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class PhpTypeInfo {
  public static final Logger LOG = Logger.getInstance("#com.jetbrains.php.PhpTypeInfo");

  public static final boolean CACHE_TYPE_INFO = true;

  public static final RecursionGuard RECURSION_GUARD = RecursionManager.createGuard("php.type.info");

  public static PhpType getType(@Nullable final PsiElement psi) {
    ProgressManager.checkCanceled();
    if (psi == null) return PhpType.EMPTY;
    final Map<PsiElement, PhpType> type_cache = PhpCaches.getInstance(psi.getProject()).TYPE_CACHE;
    PhpType type;
    type = type_cache.get(psi);
    // Stub-based elements can carry their type in the green stub, which avoids walking the tree.
    if (type == null && psi instanceof StubBasedPsiElementBase) {
      StubElement stub = ((StubBasedPsiElementBase)psi).getGreenStub();
      if (stub instanceof PhpTypedStub) {
        type = ((PhpTypedStub)stub).getType();
      }
    }
    if (type == null) {
      RecursionGuard.StackStamp mark = RECURSION_GUARD.markStack();
      List<Object> currentStack = RECURSION_GUARD.currentStack();
      // Past 100 nested evaluations the type becomes EMPTY, a warning names the outermost element,
      // and results on this stack are kept out of the cache.
      if (currentStack.size() > 100) {
        // stop evaluation when the recursion stack grows too deep
        PsiElement top = (PsiElement)currentStack.get(0);
        LOG.warn("RECURSION LIMIT for " + top + " `" + top.getText() + "`:" + top.getTextOffset() + " on " + psi + " `" + psi.getText() + "`:" + psi.getTextOffset() + " in " + PsiUtilCore.getVirtualFile(psi));
        RECURSION_GUARD.prohibitResultCaching(psi);
      }
      else {
        // doPreventingRecursion returns null when psi is already being evaluated higher on the
        // stack; that null becomes EMPTY below.
        type = RECURSION_GUARD.doPreventingRecursion(
          psi, true, () -> {
            final PhpType providedTypes = new PhpType();
            final PhpTypeAnalyserVisitor typeAnalyser = new PhpTypeAnalyserVisitor();

            psi.accept(typeAnalyser);

            final PhpType analysed = typeAnalyser.getType();

            for (PhpTypeProvider3 provider : Extensions.getExtensions(PhpTypeProvider3.EP_NAME)) {
              try {
                ProgressManager.checkCanceled();
                providedTypes.add(provider.getType(psi));
              }
              catch (ProcessCanceledException e) {
                // Cancellation is rethrown untouched so progress cancellation keeps working; any
                // other failure is wrapped with the provider class and element text.
                throw e;
              }
              catch (Throwable e) {
                throw new RuntimeException("TypeProvider contract violation? by " + provider.getClass() + " on " + psi.getText(), e);
              }
            }
            // older providers are consulted only when the newer ones gave nothing
            if (!providedTypes.isEmpty()) {
              return analysed.add(providedTypes);
            }
            for (PhpTypeProvider2 provider : Extensions.getExtensions(PhpTypeProvider2.EP_NAME)) {
              ProgressManager.checkCanceled();
              final String providerType = provider.getType(psi);
              if (providerType != null) {
                // Each "|" part of a raw provider string becomes a deferred signature; for example
                // "Foo|Bar" with key 'x' gives "#xFoo" and "#xBar".
                StringUtil.split(providerType, "|").stream().map(s -> "#" + provider.getKey() + s).forEach(providedTypes::add);
              }
            }
            if (!providedTypes.isEmpty()) {
              return analysed.add(providedTypes);
            }
            return analysed;
          });
      }
      if (type == null) {
        type = PhpType.EMPTY;
      }

      // Bounds memory by dropping the whole cache once it holds more than 7000 entries.
      if (type_cache.size() > 7000) {
        type_cache.clear();
      }
      // mayCacheNow is false when recursion was cut short during this computation, so a possibly
      // incomplete type is not stored.
      if (CACHE_TYPE_INFO && mark.mayCacheNow()) {
        type_cache.put(psi, type);
      }
    }

    return type;
  }

}
