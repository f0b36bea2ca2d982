/*
 * Finds call references to a PHP `__invoke` method from index-recorded call offsets, in up to two
 * passes over the superclass search. The non-dynamic pass looks only at offsets indexed under the
 * method's class hierarchy. The dynamic pass then uses the superclass's default candidate lookup.
 * Thread-local state holds the class keys, the current phase and the offsets already handled in
 * each file, so the second pass skips what the first already reported. The second pass runs only
 * if the consumer did not stop the first one.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.Processor;
import com.intellij.util.indexing.ID;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpInvokeCallsByClassOffsetsIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpInvokeCallsOffsetsIndex;

import gnu.trove.TIntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public final class PhpInvokeMethodReferenceSearcher extends PhpMethodReferenceAtOffsetFromFlatIndexSearcher {
  /**
   * Set in process and removed in its finally block; the overridden hooks called from
   * super.process read it because their signatures carry no search state.
   */
  private static final ThreadLocal<SearchContext> SEARCH_CONTEXT = new ThreadLocal<>();
  /**
   * Null outside runPass, and then candidate lookup falls back to the superclass default.
   */
  private static final ThreadLocal<CandidatePhase> CANDIDATE_PHASE = new ThreadLocal<>();

  @Override
  protected void process(ReferencesSearch.@NotNull SearchParameters parameters, @NotNull Processor<? super PsiReference> consumer, Method methodToSearch) {
    Project project = parameters.getProject();
    // The hierarchy is built in a non-blocking read action that waits for smart mode because it
    // queries PhpIndex.
    Set<String> targetClassKeys = ReadAction.nonBlocking(() -> getTargetClassKeys(methodToSearch))
      .inSmartMode(project)
      .executeSynchronously();
    SEARCH_CONTEXT.set(new SearchContext(targetClassKeys, new HashMap<>()));
    try {
      // True means the consumer asked to stop, and then the dynamic pass is skipped.
      boolean consumerStoppedInNonDynamicPass = runPass(parameters, consumer, methodToSearch, CandidatePhase.NON_DYNAMIC);
      if (!consumerStoppedInNonDynamicPass) {
        runPass(parameters, consumer, methodToSearch, CandidatePhase.DYNAMIC);
      }
    }
    finally {
      // Removed even on exception, so a later search on this thread does not see stale keys or
      // processed offsets.
      SEARCH_CONTEXT.remove();
    }
  }

  private boolean runPass(ReferencesSearch.@NotNull SearchParameters parameters,
                          @NotNull Processor<? super PsiReference> consumer,
                          @NotNull Method methodToSearch,
                          @NotNull CandidatePhase phase) {
    CANDIDATE_PHASE.set(phase);
    // super.process reports no result here, so this wrapper records whether the consumer ever
    // returned false.
    AtomicBoolean consumerStopped = new AtomicBoolean(false);
    try {
      super.process(parameters, referenceCandidate -> {
        boolean shouldContinue = consumer.process(referenceCandidate);
        if (!shouldContinue) {
          consumerStopped.set(true);
        }
        return shouldContinue;
      }, methodToSearch);
    }
    finally {
      CANDIDATE_PHASE.remove();
    }
    return consumerStopped.get();
  }

  @Override
  protected @NotNull Map<VirtualFile, IntList> getMethodReferenceOffsetCandidates(@NotNull GlobalSearchScope searchScope) {
    SearchContext searchContext = SEARCH_CONTEXT.get();
    if (searchContext == null) {
      return super.getMethodReferenceOffsetCandidates(searchScope);
    }

    CandidatePhase candidatePhase = CANDIDATE_PHASE.get();
    // Empty keys come from a method outside a class or from a class with an empty FQN; in that
    // case this pass gets no candidates and everything is left to the dynamic pass.
    if (candidatePhase == CandidatePhase.NON_DYNAMIC) {
      Set<String> targetClassKeys = searchContext.targetClassKeys();
      if (targetClassKeys.isEmpty()) {
        return Map.of();
      }
      return PhpInvokeCallsByClassOffsetsIndex.getFileOffsets(searchScope, targetClassKeys);
    }

    // Used for the dynamic pass and for any call made without a phase set.
    return super.getMethodReferenceOffsetCandidates(searchScope);
  }

  @Override
  protected @NotNull ID<Boolean, TIntArrayList> getReferenceOffsetIndexKey() {
    return PhpInvokeCallsOffsetsIndex.KEY;
  }

  @Override
  protected boolean isMethodToSearch(@NotNull Method methodToSearch) {
    // PHP method names are case-insensitive, so `__INVOKE` also matches.
    return methodToSearch.getName().equalsIgnoreCase("__invoke");
  }

  @Override
  protected boolean processReferences(int offset,
                                      Method elementToSearch,
                                      Processor<? super PsiReference> consumer,
                                      PsiFile psiFile) {
    // Offsets are not deduplicated for files without a virtual file or for calls made outside
    // process.
    VirtualFile virtualFile = psiFile.getVirtualFile();
    SearchContext searchContext = SEARCH_CONTEXT.get();
    // Offsets already handled in an earlier pass are skipped
    if (virtualFile != null && searchContext != null && !markOffsetAsProcessed(searchContext, virtualFile, offset)) {
      // Returning true keeps the search going without reporting this offset a second time.
      return true;
    }
    return super.processReferences(offset, elementToSearch, consumer, psiFile);
  }

  @Override
  protected @NotNull Condition<? super PsiElement> getReferenceCondition() {
    return FunctionReference.INSTANCEOF;
  }

  private static boolean markOffsetAsProcessed(@NotNull SearchContext searchContext, @NotNull VirtualFile virtualFile, int offset) {
    // Returns false when the offset was already added. For example, offset 120 in file A is added
    // in the non-dynamic pass and returns true; when the dynamic pass reaches offset 120 in A, the
    // add returns false and the offset is skipped.
    return searchContext.processedOffsetsByFile().computeIfAbsent(virtualFile, file -> new IntOpenHashSet()).add(offset);
  }

  private static @NotNull Set<String> getTargetClassKeys(@NotNull Method methodToSearch) {
    // Converts the hierarchy FQNs into the key form queried from
    // PhpInvokeCallsByClassOffsetsIndex.
    return toClassKeys(collectClassHierarchyFqns(methodToSearch));
  }

  /**
   * For a trait, collects the trait and its supers, plus each using class and all of its
   * subclasses together with their supers. For any other class, collects the class and all its
   * subclasses together with their supers.
   */
  private static @NotNull Set<String> collectClassHierarchyFqns(@NotNull Method methodToSearch) {
    PhpClass methodClass = methodToSearch.getContainingClass();
    if (methodClass == null) {
      return Set.of();
    }

    Set<String> classFqns = new HashSet<>();
    String methodClassFqn = methodClass.getFQN();
    if (StringUtil.isEmpty(methodClassFqn)) {
      return classFqns;
    }

    addClassAndSuperFqns(classFqns, methodClass);
    PhpIndex phpIndex = PhpIndex.getInstance(methodClass.getProject());
    if (methodClass.isTrait()) {
      for (PhpClass usage : phpIndex.getTraitUsages(methodClass)) {
        String usageFqn = usage.getFQN();
        if (StringUtil.isEmpty(usageFqn)) {
          continue;
        }
        addClassAndSuperFqns(classFqns, usage);
        // The callback returns true, so every subclass is visited.
        phpIndex.processAllSubclasses(usageFqn, subclass -> {
          addClassAndSuperFqns(classFqns, subclass);
          return true;
        });
      }
      return classFqns;
    }

    phpIndex.processAllSubclasses(methodClassFqn, subclass -> {
      addClassAndSuperFqns(classFqns, subclass);
      return true;
    });

    return classFqns;
  }

  private static void addClassAndSuperFqns(@NotNull Set<String> classFqns, @NotNull PhpClass phpClass) {
    addClassFqn(classFqns, phpClass);
    // Classes with an empty FQN are dropped by addClassFqn.
    for (PhpClass superClass : phpClass.getSupers()) {
      addClassFqn(classFqns, superClass);
    }
  }

  private static void addClassFqn(@NotNull Set<String> classFqns, @NotNull PhpClass phpClass) {
    String fqn = phpClass.getFQN();
    if (StringUtil.isNotEmpty(fqn)) {
      classFqns.add(fqn);
    }
  }

  private static @NotNull Set<String> toClassKeys(@NotNull Set<String> classFqns) {
    return classFqns.stream().map(PhpInvokeCallsByClassOffsetsIndex::toClassKey).collect(Collectors.toSet());
  }

  /**
   * NON_DYNAMIC always runs first, so DYNAMIC reports only the offsets it left unprocessed.
   */
  private enum CandidatePhase {
    NON_DYNAMIC,
    DYNAMIC
  }

  /**
   * One instance per search, shared by both passes on the same thread; the offset map is a plain
   * HashMap.
   */
  private record SearchContext(@NotNull Set<String> targetClassKeys,
                               @NotNull Map<VirtualFile, IntSet> processedOffsetsByFile) {
  }
}
