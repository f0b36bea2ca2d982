/*
 * Finds references to a method by reading precomputed call-site offsets from a file-based index
 * instead of scanning text. processQuery first checks the method with the subclass hook. In smart
 * mode it then gathers each indexed file's offset list within the effective search scope into a
 * map. Only afterwards does it walk those files and test the reference-holding PSI elements that
 * enclose each offset. Subclasses supply the index key, the method filter and the holder
 * condition, and may override isReferenceTo to narrow matching; a consumer returning false stops
 * the whole search.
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

import gnu.trove.THashMap;
import gnu.trove.TIntArrayList;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class PhpMethodReferenceAtOffsetSearcher extends QueryExecutorBase<PsiReference, ReferencesSearch.SearchParameters> {
  @Override
  public void processQuery(@NotNull ReferencesSearch.SearchParameters parameters, @NotNull Processor<? super PsiReference> consumer) {
    Method methodToSearch = ObjectUtils.tryCast(parameters.getElementToSearch(), Method.class);
    if (methodToSearch == null) return;
    // isMethodToSearch reads PSI, so it runs inside a read action; an unsuitable method ends the
    // query before the index is touched.
    if (!ReadAction.compute(() -> isMethodToSearch(methodToSearch))) return;

    Project project = ReadAction.compute(methodToSearch::getProject);
    // Collecting every file's offsets first lets each offset below be examined in its own short
    // smart-mode read action, rather than one read action spanning all files.
    Map<VirtualFile, TIntArrayList> fileOffsets = new THashMap<>();

    // collect the indexed reference offsets per file within the search scope
    DumbService dumbService = DumbService.getInstance(project);
    // Index queries need smart mode, so this waits until indexing has finished before reading
    // values.
    dumbService.runReadActionInSmartMode(() -> {
      GlobalSearchScope filter = GlobalSearchScopeUtil.toGlobalSearchScope(parameters.getEffectiveSearchScope(), project);
      PhpFlatCollectionIndexBase.processValues(getReferenceOffsetIndexKey(), (virtualFile, offsetList) -> {
        ProgressManager.checkCanceled();
        // put replaces any earlier list, so each file keeps the last offset list the index reports
        // for it.
        fileOffsets.put(virtualFile, offsetList);
        return true;
      }, filter);
    });

    PsiManager psiManager = PsiManager.getInstance(project);
    for (Map.Entry<VirtualFile, TIntArrayList> entry : fileOffsets.entrySet()) {
      PsiFile file = ReadAction.compute(() -> psiManager.findFile(entry.getKey()));
      // A file with no PSI view is skipped along with all its offsets.
      if (file == null) continue;

      TIntArrayList offsets = entry.getValue();
      for (int i = 0; i < offsets.size(); ++i) {
        ProgressManager.checkCanceled();
        int offset = offsets.get(i);

        // A false result means the consumer asked to stop, so the query returns without visiting
        // the remaining offsets or files.
        if (!dumbService.runReadActionInSmartMode((Computable<Boolean>)() -> processFunctionReferenceAtOffset(offset, methodToSearch, consumer, file))) {
          return;
        }
      }
    }
  }

  /**
   * Climbs from the leaf token at the offset through ancestors that satisfy getReferenceCondition,
   * stopping at the enclosing Statement. Each holder's reference is tested in turn, so with nested
   * calls such as f(g($x)) both g(...) and f(...) can be reported. Returns false only when the
   * consumer refuses a reference.
   */
  private boolean processFunctionReferenceAtOffset(Integer offset,
                                                   Method elementToSearch,
                                                   Processor<? super PsiReference> consumer,
                                                   @NotNull PsiFile psiFile) {
    LeafPsiElement referenceIdentifier = PsiTreeUtil.findElementOfClassAtOffset(psiFile, offset, LeafPsiElement.class, false);
    // The non-strict flag lets the leaf itself qualify; Statement.INSTANCEOF bounds the climb so
    // holders outside the statement are never reached.
    PsiElement referenceHolder = PhpPsiUtil.getParentByCondition(referenceIdentifier, false, getReferenceCondition(), Statement.INSTANCEOF);
    while (referenceHolder != null) {
      // A holder that is not itself a reference contributes only its first reference; a holder
      // with none is skipped.
      PsiReference reference = referenceHolder instanceof PsiReference ? (PsiReference)referenceHolder : ArrayUtil.getFirstElement(referenceHolder.getReferences());
      if (reference != null) {
        if (isReferenceTo(reference, elementToSearch)) {
          if (!consumer.process(reference)) {
            return false;
          }
        }
      }

      // Strict search starts above the current holder; without it the same element would be
      // returned again and the loop would never advance.
      referenceHolder = PhpPsiUtil.getParentByCondition(referenceHolder, true, getReferenceCondition(), Statement.INSTANCEOF);
    }

    return true;
  }

  @NotNull
  protected abstract ID<Boolean, TIntArrayList> getReferenceOffsetIndexKey();

  protected abstract boolean isMethodToSearch(@NotNull Method method);

  @NotNull
  protected abstract Condition<? super PsiElement> getReferenceCondition();

  /**
   * By default the decision is left to the reference's own resolve check; overrides can add
   * further conditions.
   */
  protected boolean isReferenceTo(@NotNull PsiReference reference, @NotNull Method elementToSearch) {
    return reference.isReferenceTo(elementToSearch);
  }
}
