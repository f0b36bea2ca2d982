/*
 * Records, for each PHP file, the fully qualified names of its top-level functions and of the own
 * methods of its top-level classes for which
 * PhpMethodParametersCountMismatchInspection.checkContainsGetArgFunctionCall returns true. A
 * PsiFileGist computes the set once per file content and stores it with a string-set externalizer.
 * containsFQN reads the set through a CachedValue tied to the file, so repeated lookups skip the
 * gist until the file changes. findTopLevelFunctions is a stream over the same top-level
 * definitions.
 */
package com.jetbrains.php.lang.inspections.parameterCountMismatch;

import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.gist.GistManager;
import com.intellij.util.gist.PsiFileGist;
import com.jetbrains.php.lang.inspections.PhpMethodParametersCountMismatchInspection;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.stubs.indexes.StringSetDataExternalizer;

import java.util.Collection;
import one.util.streamex.StreamEx;
import java.util.Map;
import java.util.Set;

public class PhpFuncGetArgUsageProvider {
  /**
   * Stored data is keyed by this id and version 0; if the computed content changes, the version
   * must be raised so stale stored sets are recomputed.
   */
  private static final PsiFileGist<Set<String>> GIST = GistManager.getInstance().newPsiFileGist("PhpFuncGetArgUsageProvider", 0, StringSetDataExternalizer.INSTANCE, psiFile -> {
    final Set<String> signatures = ContainerUtil.newTroveSet();

    if (psiFile instanceof PhpFile) {
      // The grouping keys are ignored, so equal FQNs from different groups collapse into one set
      // entry.
      for (Map.Entry<String, Collection<PhpNamedElement>> elements : ((PhpFile)psiFile).getTopLevelDefs().entrySet()) {
        for (PhpNamedElement t : elements.getValue()) {
          if (t instanceof Function) {
            if (PhpMethodParametersCountMismatchInspection.checkContainsGetArgFunctionCall((Function)t)) {
              signatures.add(t.getFQN());
            }
          }
          else if (t instanceof PhpClass) {
            // Only methods the class declares itself are checked; inherited methods are not added
            // under this class.
            for (Method methodIt : ((PhpClass)t).getOwnMethods()) {
              if (PhpMethodParametersCountMismatchInspection.checkContainsGetArgFunctionCall(methodIt)) {
                signatures.add(methodIt.getFQN());
              }
            }
          }
        }
      }
    }

    // A non-PHP file yields an empty set.
    return signatures;
  });

  /**
   * The functions a file declares at its top level, and the own methods of its top-level classes, in
   * the same walk the gist above makes. Non-PHP files have none.
   */
  public static StreamEx<Function> findTopLevelFunctions(PsiFile psiFile) {
    if (!(psiFile instanceof PhpFile)) return StreamEx.empty();
    return StreamEx.of(((PhpFile)psiFile).getTopLevelDefs().values())
      .flatMap(t -> t instanceof PhpClass ? StreamEx.<Function>of(((PhpClass)t).getOwnMethods())
                                          : t instanceof Function ? StreamEx.<Function>of((Function)t) : StreamEx.<Function>empty());
  }

  public static boolean containsFQN(PsiFile file, String key) {
    // The cached value depends on the file, so it is dropped when the file changes. The lookup is
    // an exact string match, so key must be in the form getFQN produces.
    return CachedValuesManager.getCachedValue(file, () -> CachedValueProvider.Result.create(GIST.getFileData(file), file)).contains(key);
  }
}
