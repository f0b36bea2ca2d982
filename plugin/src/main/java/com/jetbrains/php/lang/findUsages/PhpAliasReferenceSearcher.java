/*
 * Finds references that go through the alias of a PHP use declaration. If the searched element is
 * a use declaration, its own alias is searched; if it is a class, function, constant or namespace
 * in a non-rename search, the use declarations whose referenced name matches are gathered and
 * those with the same fully qualified name are searched. Each alias search is limited to the
 * region where the use declaration applies, and a text hit counts only when a reference at that
 * offset resolves to the use declaration itself.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.openapi.application.QueryExecutorBase;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceService;
import com.intellij.psi.ReferenceRange;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.RequestResultProcessor;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.UsageSearchContext;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpTargetElementEvaluator;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.refactoring.rename.PhpRenameSearchParameters;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpAliasReferenceSearcher extends QueryExecutorBase<PsiReference, ReferencesSearch.SearchParameters> {

  public PhpAliasReferenceSearcher() {
    super(true);
  }

  @Override
  public void processQuery(@NotNull ReferencesSearch.SearchParameters parameters, @NotNull Processor<? super PsiReference> consumer) {
    PsiElement refElement = parameters.getElementToSearch();
    if (refElement instanceof PhpUse) {
      // search for usages of the alias itself
      PhpUse use = (PhpUse)refElement;
      // PHP constant names are case-sensitive while class and function names are not, so only
      // constant imports get a case-sensitive alias search.
      searchUseAlias(parameters, use, use.isOfConst());
    }
    else if (!(parameters instanceof PhpRenameSearchParameters) &&
             (refElement instanceof PhpClass || refElement instanceof Function || refElement instanceof Constant ||
              refElement instanceof PhpNamespace)) {
      PhpNamedElement namedElement = (PhpNamedElement)refElement;
      // Constructors, named __construct or, like old-style PHP constructors, the same as their
      // class, are searched as their class, since use declarations import classes; a method
      // without a class ends the search, and any other method keeps its own name.
      if (namedElement instanceof Method) {
        final PhpClass phpClass;
        if ((phpClass = ((Method)namedElement).getContainingClass()) == null) return;
        final String methodName = namedElement.getName();
        if ("__construct".equals(methodName) || PhpLangUtil.equalsClassNames(methodName, phpClass.getName())) {
          namedElement = phpClass;
        }
      }
      String name = namedElement.getName();
      String fqn = namedElement.getFQN();
      Collection<PhpUse> uses = findUses(parameters, name);
      for (PhpUse use : uses) {
        // Example: for \App\Foo, a use of \App\Foo as Bar is kept, while a use of \Other\Foo as
        // Baz with the same short name is dropped.
        if (PhpLangUtil.equalsIgnoreCase(fqn, use.getFQN())) {
          searchUseAlias(parameters, use, namedElement instanceof Constant);
        }
      }
    }
  }

  @NotNull
  private static Collection<PhpUse> findUses(@NotNull ReferencesSearch.SearchParameters parameters, @NotNull String name) {
    SearchScope scope = parameters.getEffectiveSearchScope();
    if (scope instanceof LocalSearchScope) {
      // A set, so a declaration seen from several scope elements is collected once.
      Set<PhpUse> uses = ContainerUtil.newTroveSet();
      for (PsiElement element : ((LocalSearchScope)scope).getScope()) {
        PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(element);
        if (scopeHolder != null) {
          for (PhpUseList useList : PhpCodeInsightUtil.collectImports(scopeHolder)) {
            Collections.addAll(uses, useList.getDeclarations());
          }
          // For a file, the imports inside each namespace of the file are collected too, as well
          // as those at the file level.
          if (scopeHolder instanceof PhpFile) {
            for (PhpNamespace namespace : PhpCodeInsightUtil.collectNamespaces((PhpFile)scopeHolder)) {
              for (PhpUseList useList : PhpCodeInsightUtil.collectImports(namespace)) {
                Collections.addAll(uses, useList.getDeclarations());
              }
            }
          }
        }
      }
      return uses;
    }
    return PhpIndex.getInstance(parameters.getProject()).getUseAliasesByReferenceName(name);
  }

  private static void searchUseAlias(@NotNull ReferencesSearch.SearchParameters parameters,
                                     @NotNull PhpUse use,
                                     boolean caseSensitive) {
    String aliasedName = use.getAliasName();
    // Only use declarations that have an alias name are searched; otherwise nothing is queued.
    if (aliasedName != null) {
      PhpPsiElement useScope = PhpCodeInsightUtil.findScopeForUseOperator(use);
      if (useScope != null) {
        // A hit outside the region where the use declaration applies cannot resolve through it, so
        // the scope is cut to that region.
        SearchScope scope = PhpConstructorReferenceSearcher.getEffectiveSearchScope(parameters).intersectWith(new LocalSearchScope(useScope));
        MyRequestResultProcessor processor = new MyRequestResultProcessor(use);
        // The custom processor replaces default hit handling so that only references resolving to
        // the use declaration are reported.
        parameters.getOptimizer().searchWord(aliasedName, scope, UsageSearchContext.IN_CODE, caseSensitive, use, processor);
      }
    }
  }

  private static class MyRequestResultProcessor extends RequestResultProcessor {

    /**
     * Fetched once when the class loads and shared by all instances.
     */
    private static final PsiReferenceService ourReferenceService = PsiReferenceService.getService();

    private final PsiElement myTarget;

    public MyRequestResultProcessor(@NotNull PsiElement target) {
      super(target);
      this.myTarget = target;
    }

    @Override
    public boolean processTextOccurrence(@NotNull PsiElement element, int offsetInElement, @NotNull Processor<PsiReference> consumer) {
      // If the use declaration has become invalid, the search stops by returning false.
      if (!myTarget.isValid()) return false;
      // The hints ask only for references that may point at the target at this offset within the
      // element.
      for (PsiReference ref : ourReferenceService.getReferences(element, new PsiReferenceService.Hints(myTarget, offsetInElement))) {
        ProgressManager.checkCanceled();
        // Example: for a hit on the alias Bar, a reference is kept only if its range covers the
        // hit offset and it resolves to the use declaration itself rather than to the class behind
        // it.
        if (!ReferenceRange.containsOffsetInElement(ref, offsetInElement) || myTarget != PhpTargetElementEvaluator.getElementByReference(ref)) continue;
        // Returning false here stops the whole search once the consumer asks to stop.
        if (!consumer.process(ref)) return false;
      }
      return true;
    }
  }
}
