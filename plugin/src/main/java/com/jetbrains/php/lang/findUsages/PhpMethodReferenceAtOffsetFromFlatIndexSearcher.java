/*
 * Answers a reference search for a method in two phases: processQuery lets through only Method
 * targets the subclass accepts, then process builds a map from file to candidate offsets in one
 * smart-mode read action and checks each offset in its own smart-mode read action. Progress is
 * checked before every offset, and the search ends as soon as the consumer returns false, so later
 * files are never opened.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.openapi.application.QueryExecutorBase;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopeUtil;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.indexing.ID;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFlatCollectionIndexBase;
import gnu.trove.TIntArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds method references whose call offsets a flat file-based index records: the candidate
 * offsets are read per file in the search scope, then the reference at each offset is checked.
 * Subclasses choose the index, which methods qualify and which elements count as references, and
 * may narrow the candidates or the processing of each offset.
 */
public abstract class PhpMethodReferenceAtOffsetFromFlatIndexSearcher extends QueryExecutorBase<PsiReference, ReferencesSearch.SearchParameters> {
  @Override
  public void processQuery(@NotNull ReferencesSearch.SearchParameters parameters, @NotNull Processor<? super PsiReference> consumer) {
    Method methodToSearch = ObjectUtils.tryCast(parameters.getElementToSearch(), Method.class);
    // Other element types and methods the subclass rejects end the query with nothing reported;
    // the subclass check runs inside a read action because it is given a PSI element.
    if (methodToSearch == null || !ReadAction.compute(() -> isMethodToSearch(methodToSearch))) return;
    process(parameters, consumer, methodToSearch);
  }

  protected void process(@NotNull ReferencesSearch.SearchParameters parameters, @NotNull Processor<? super PsiReference> consumer,
                         Method methodToSearch) {
    Project project = ReadAction.compute(methodToSearch::getProject);
    DumbService dumbService = DumbService.getInstance(project);
    // runReadActionInSmartMode waits until indexing has finished before the index is read; the
    // effective scope may be a local scope, so it is converted to the global scope the index
    // lookup takes.
    Map<VirtualFile, IntList> fileOffsets = dumbService.runReadActionInSmartMode(
      () -> getMethodReferenceOffsetCandidates(GlobalSearchScopeUtil.toGlobalSearchScope(parameters.getEffectiveSearchScope(), project)));
    PsiManager psiManager = PsiManager.getInstance(project);
    for (Map.Entry<VirtualFile, IntList> entry : fileOffsets.entrySet()) {
      PsiFile file = ReadAction.compute(() -> psiManager.findFile(entry.getKey()));
      if (file == null) continue;
      for (int offset : entry.getValue()) {
        // Checked per offset, so cancelling also stops a long offset list within one file.
        ProgressManager.checkCanceled();
        // A false result means the consumer asked to stop, so the whole search returns, not just
        // the loop over this file.
        if (!dumbService.runReadActionInSmartMode((Computable<Boolean>)() -> processReferences(offset, methodToSearch, consumer, file))) {
          return;
        }
      }
    }
  }

  /** The indexed offsets per file in the scope. */
  protected @NotNull Map<VirtualFile, IntList> getMethodReferenceOffsetCandidates(@NotNull GlobalSearchScope searchScope) {
    Map<VirtualFile, IntList> result = new HashMap<>();
    // processValues passes each file in scope with its stored offset list, and returning true
    // keeps it going over all files; the Trove list becomes the IntList the callers iterate.
    PhpFlatCollectionIndexBase.processValues(getReferenceOffsetIndexKey(), (virtualFile, offsets) -> {
      ProgressManager.checkCanceled();
      result.put(virtualFile, IntArrayList.wrap(offsets.toNativeArray()));
      return true;
    }, searchScope);
    return result;
  }

  /** Checks the references around the offset (up to its statement); false only when the consumer stops. */
  protected boolean processReferences(int offset, Method elementToSearch, Processor<? super PsiReference> consumer, PsiFile psiFile) {
    LeafPsiElement identifier = PsiTreeUtil.findElementOfClassAtOffset(psiFile, offset, LeafPsiElement.class, false);
    // With strict set to false the climb may stop at the leaf itself; it takes the nearest element
    // matching the subclass condition and does not go past the enclosing statement.
    PsiElement holder = PhpPsiUtil.getParentByCondition(identifier, false, getReferenceCondition(), Statement.INSTANCEOF);
    // Each pass tries the holder itself if it is a reference, otherwise its first reference, and
    // reports it only when it resolves to the searched method; climbing again lets an outer
    // matching element in the same statement be checked too.
    while (holder != null) {
      PsiReference reference = holder instanceof PsiReference ? (PsiReference)holder : ArrayUtil.getFirstElement(holder.getReferences());
      if (reference != null && reference.isReferenceTo(elementToSearch) && !consumer.process(reference)) {
        return false;
      }
      // Strict mode starts above the current holder, so each pass moves up and the loop ends at
      // the statement boundary or when no ancestor matches.
      holder = PhpPsiUtil.getParentByCondition(holder, true, getReferenceCondition(), Statement.INSTANCEOF);
    }
    return true;
  }

  /**
   * Flat index whose per-file values are the offset lists read in
   * getMethodReferenceOffsetCandidates.
   */
  protected abstract @NotNull ID<Boolean, TIntArrayList> getReferenceOffsetIndexKey();

  protected abstract boolean isMethodToSearch(@NotNull Method methodToSearch);

  /**
   * Selects which ancestors of the leaf at an offset are tried as references.
   */
  protected abstract @NotNull Condition<? super PsiElement> getReferenceCondition();
}
