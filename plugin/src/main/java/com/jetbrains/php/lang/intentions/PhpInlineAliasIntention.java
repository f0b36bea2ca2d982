/*
 * Removes the alias from a PHP use import and rewrites the code that used it. isAvailable and
 * invoke both find the import through findAlias, either from an enclosing use statement or by
 * resolving the reference under the caret. invoke collects the alias references before
 * processImport edits the import. processImport drops the alias, or deletes the import when the
 * short name would clash or is already imported. Each collected reference is then replaced with
 * the name that createQualifiedName gives for the scope.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.BaseElementAtCaretIntentionAction;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpTargetElementEvaluator;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.refactoring.rename.PhpUseWithAliasRenameProcessor;

import java.util.Collection;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
Inverse intention for PhpReplaceWithAliasIntention

Transform
use Symfony\Component\Config\Definition\Processor as SymfonyProcessor;
final class SymfonyBased {
  function doSomething(SymfonyProcessor $processor) {...}
}

to
use Symfony\Component\Config\Definition\Processor;
final class SymfonyBased {
  function doSomething(Processor $processor) {...}
}
 */
public class PhpInlineAliasIntention extends BaseElementAtCaretIntentionAction {
  @Override
  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    PhpUse alias = findAlias(element);
    if (alias == null) return;

    PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(element);
    if (scope == null) return;

    // References are gathered before inlineAlias runs, because inlineAlias removes the alias or
    // deletes the whole import.
    Collection<PsiReference> references = PhpCodeInsightUtil.collectReferencesToAlias(alias);
    // The returned name replaces every collected reference, so all usages end up with the same
    // text.
    String name = inlineAlias(project, alias, scope);
    references.forEach(r -> PhpReplaceWithAliasIntention.replaceReference(project, r, name));
  }

  private static String inlineAlias(@NotNull Project project, @NotNull PhpUse alias, @NotNull PhpPsiElement scope) {
    String fqn = alias.getFQN();
    processImport(project, alias, scope, fqn);
    // This runs after processImport, so the name is built against the scope's imports as they are
    // once the alias is gone.
    return PhpCodeInsightUtil.createQualifiedName(scope, fqn, true, false);
  }

  // processes use `Importable` as `Alias`
  private static void processImport(@NotNull Project project, @NotNull PhpUse alias, @NotNull PhpPsiElement scope, String fqn) {
    // Only imports with the same use-list keyword as the alias count as duplicates or conflicts
    // below.
    String keyword = getKeyword(alias);
    boolean alreadyImportedWithoutAlias = PhpCodeInsightUtil.findDeclarations(scope, fqn)
      .stream()
      .filter(use -> StringUtil.equals(
        getKeyword(use), keyword))
      .anyMatch(x -> x.getAliasName() == null);
    String shortName = PhpLangUtil.toShortName(fqn);
    // The alias itself is excluded through equals, so its own import does not count as a same-name
    // conflict.
    boolean importWithSameNameExists = PhpUseWithAliasRenameProcessor.importsWithSameName(shortName, scope, keyword).anyMatch(d -> !equals(d, alias));
    PhpUseList list = PhpUseImpl.getUseList(alias);
    // Without a use list the import is left unchanged and the method returns.
    if (list == null) return;
    boolean declarationWithSameNameExists = !PhpUseWithAliasRenameProcessor.getConflictDeclarations(list, scope, shortName).isEmpty();
    // With a clash, the import is deleted instead of unaliased. For example, `use A\Processor as
    // P;` next to `use B\Processor;` cannot become a second `Processor` import, so references get
    // the qualified name from inlineAlias.
    if (importWithSameNameExists || alreadyImportedWithoutAlias || declarationWithSameNameExists) {
      PhpCodeEditUtil.deleteUseOrUseList(alias, list);
    }
    else {
      // Passing null as the alias builds the import without an alias, and this copy replaces the
      // original in place.
      PhpUse copy = PhpReplaceWithAliasIntention.createUseWithAlias(project, alias, null);
      alias.replace(copy);
    }
  }

  /**
   * Two imports count as the same when keyword, FQN (compared as class names) and alias name all
   * match.
   */
  private static boolean equals(@NotNull PhpUse first, @NotNull PhpUse second) {
    return StringUtil.equals(getKeyword(first), getKeyword(second)) &&
           PhpLangUtil.equalsClassNames(first.getFQN(), second.getFQN()) &&
           StringUtil.equals(first.getAliasName(), second.getAliasName());
  }

  private static @NotNull String getKeyword(@NotNull PhpUse first) {
    return PhpGroupUseElement.getKeyword(first, PhpUseImpl.getUseList(first));
  }

  @Override
  public boolean isAvailable(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) return false;
    PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(element);
    if (scope == null) return false;
    PhpUse useWithAlias = findAlias(element);
    // A trait import is excluded, as is an import without an alias.
    return useWithAlias != null &&
           useWithAlias.getAliasName() != null &&
           !useWithAlias.isTraitImport();
  }

  private static @Nullable PhpUse findAlias(@Nullable PsiElement element) {
    if (element == null) return null;
    // The upward search stops at the nearest Statement, so only a use enclosing the caret within
    // the current statement is taken.
    PhpUse use = (PhpUse)PhpPsiUtil.getParentByCondition(element, false, PhpUse.INSTANCEOF, Statement.INSTANCEOF);
    if (use != null) return use;
    PsiReference reference = getReference(element);
    // If the caret is on a usage rather than the import, the reference is resolved and kept only
    // when it targets a PhpUse.
    return reference != null ? ObjectUtils.tryCast(PhpTargetElementEvaluator.getElementByReference(reference), PhpUse.class) : null;
  }

  private static @Nullable PsiReference getReference(@NotNull PsiElement element) {
    PhpNamespaceReference namespaceReference = PhpPsiUtil.getParentOfClass(element, PhpNamespaceReference.class);
    PsiReference namespaceReferenceChild = namespaceReference != null
                                           ? ArrayUtil.getFirstElement(namespaceReference.getReferences())
                                           : null;
    // The namespace reference's first reference is used only when its range covers exactly the
    // caret element's range in the parent.
    if (namespaceReferenceChild != null &&
        element.getTextRangeInParent().equals(namespaceReferenceChild.getRangeInElement())) {
      return namespaceReferenceChild;
    }

    // Otherwise the nearest ancestor that is itself a PsiReference is used, searched no further
    // than the enclosing Statement.
    return (PsiReference)PhpPsiUtil.getParentByCondition(element, false, candidate -> candidate instanceof PsiReference, Statement.INSTANCEOF);
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return getTitle();
  }

  @Override
  public @NotNull String getText() {
    return getTitle();
  }

  /**
   * The family name and the displayed text both use this single message.
   */
  @IntentionName
  @Nls
  public static String getTitle() {
    return PhpBundle.message("intention.inline.alias");
  }
}
