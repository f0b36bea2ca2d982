/*
 * Supplies the PHP "usages" code vision hint. acceptsElement picks named classes, non-closure
 * functions, members, and field or constant statements that declare exactly one item.
 * adjustElement unwraps those statements to their single declaration. getHint then returns fixed
 * preview text, or picks a search scope and counts references up to a configurable limit. Click
 * handling and click logging also go through adjustElement, so they act on the same element the
 * hint counted.
 */
package com.jetbrains.php.hints;

import com.intellij.codeInsight.codeVision.CodeVisionRelativeOrdering;
import com.intellij.codeInsight.hints.codeVision.ReferencesCodeVisionProvider;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.options.advanced.AdvancedSettings;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.RenameableFakePsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.inspections.deadcode.local.PhpUnusedGlobalSymbolsPass;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.phpunit.PhpUnitUtil;
import com.jetbrains.php.refactoring.rename.PhpRenameSearchParameters;

import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpReferencesCodeVisionProvider extends ReferencesCodeVisionProvider {
  public static final String ID = "php.references";

  @Override
  public boolean acceptsFile(@NotNull PsiFile file) {
    return file instanceof PhpFile;
  }

  @Override
  public boolean acceptsElement(@NotNull PsiElement element) {
    // The one-item checks on field lists and constant statements are what let adjustElement assume
    // a single declaration. Fields are excluded as members because they are reached through their
    // list. Doc elements, fake renameable elements, closures, anonymous classes and class aliases
    // get no hint.
    return element instanceof PhpClass && !((PhpClass)element).isAnonymous() && !(element instanceof PhpClassAlias)
           || element instanceof PhpClassFieldsList && ((PhpClassFieldsList)element).getFields().size() == 1
           || element instanceof PhpClassMember &&
              !(element instanceof Field) &&
              !(element instanceof PhpDocPsiElement) &&
              !(element instanceof RenameableFakePsiElement)
           || element instanceof Function && !((Function)element).isClosure()
           || element instanceof PhpPsiElement && PhpPsiUtil.isOfType(element, PhpElementTypes.CONSTANTS) && getOnlyConstant(element) != null;
  }

  @Nullable
  @Override
  public String getHint(@NotNull PsiElement element, @NotNull PsiFile file) {
    PsiElement adjustedElement = adjustElement(element);
    // Whatever is not a named element after unwrapping gets no hint.
    if (!(adjustedElement instanceof PhpNamedElement)) {
      return null;
    }

    // Preview text wins so the settings preview shows fixed numbers without running a search.
    String preview = getHintForPreview(file, adjustedElement, false);
    if (preview != null) {
      return preview;
    }

    final GlobalSearchScope scope = GlobalSearchScope.projectScope(adjustedElement.getProject());
    // For a constructor, the cost check below looks up the containing class's name, while the
    // reference search still runs on the constructor itself. A constructor with no containing
    // class gets no hint.
    final PhpNamedElement namedElement = adjustedElement instanceof Method
                                         && ((Method)adjustedElement).getMethodType(false) == Method.MethodType.CONSTRUCTOR ?
                                         ((Method)adjustedElement).getContainingClass() :
                                         (PhpNamedElement)adjustedElement;
    if (namedElement == null) return null;

    SearchScope adjustedScope;
    // Private members that have a containing class are searched only inside that class, which
    // skips the index cost check.
    if (adjustedElement instanceof PhpClassMember &&
        (((PhpClassMember)adjustedElement).getModifier().isPrivate() && ((PhpClassMember)adjustedElement).getContainingClass() != null)) {
      adjustedScope = new LocalSearchScope(((PhpClassMember)adjustedElement).getContainingClass());
    }
    else {
      PsiSearchHelper.SearchCostResult costSearchOutsideCurrentFile = computeCostOfSearchOutsideCurrentFile(file, scope, namedElement);
      // Too many textual occurrences means no hint at all rather than an expensive search.
      if (costSearchOutsideCurrentFile == PsiSearchHelper.SearchCostResult.TOO_MANY_OCCURRENCES) return null;
      // If the name occurs nowhere outside this file, only this file is searched.
      adjustedScope = costSearchOutsideCurrentFile == PsiSearchHelper.SearchCostResult.ZERO_OCCURRENCES ? GlobalSearchScope.fileScope(file) : scope;
    }

    // An atomic counter is used because allowParallelProcessing may run the processor on several
    // threads at once.
    final AtomicInteger usagesCount = new AtomicInteger();
    final int limit = AdvancedSettings.getInt("php.code.vision.usages.limit");
    // stop the search once the count goes past the limit
    ReferencesSearch
      .search(new PhpRenameSearchParameters(adjustedElement, adjustedScope))
      .allowParallelProcessing()
      .forEach(reference -> usagesCount.incrementAndGet() <= limit);

    // The processor returns false once the count passes limit, so result exceeds limit whenever
    // the search stopped early.
    final int result = usagesCount.get();
    // PHPUnit test classes and methods with no references get no hint.
    if (result == 0 && isTestElement(adjustedElement)) return null;

    // The first argument is capped at limit and the second flags truncation. With limit 99 and 150
    // references, counting stops above 99, giving (99, 1). With 5 references it gives (5, 0).
    return PhpBundle.message("inlay.hints.usages.text", Math.min(result, limit), result > limit ? 1 : 0);
  }

  @NotNull
  private static PsiSearchHelper.SearchCostResult computeCostOfSearchOutsideCurrentFile(@NotNull PsiFile file,
                                                                                        GlobalSearchScope scope,
                                                                                        PhpNamedElement namedElement) {
    PsiSearchHelper searchHelper = PsiSearchHelper.getInstance(file.getProject());
    // The current file is passed as the file whose occurrences are ignored, so this measures the
    // name's text occurrences elsewhere in the scope.
    PsiSearchHelper.SearchCostResult costOutsideCurrentFile = searchHelper.isCheapEnoughToSearch(namedElement.getName(), scope, file, null);
    if (costOutsideCurrentFile == PsiSearchHelper.SearchCostResult.TOO_MANY_OCCURRENCES) return costOutsideCurrentFile;

    // When the element has a non-empty Twig short name, Twig files are checked as well. Any
    // non-zero Twig result replaces the PHP result, so usages found only in Twig still make
    // getHint search the whole project.
    String twigShortName = PhpUnusedGlobalSymbolsPass.extractTwigShortName(namedElement);
    if (StringUtil.isNotEmpty(twigShortName)) {
      PhpUnusedGlobalSymbolsPass.TwigScope twigScope = new PhpUnusedGlobalSymbolsPass.TwigScope(scope);
      PsiSearchHelper.SearchCostResult costInTwigFiles = searchHelper.isCheapEnoughToSearch(twigShortName, twigScope, file, null);
      if (costInTwigFiles != PsiSearchHelper.SearchCostResult.ZERO_OCCURRENCES) {
        return costInTwigFiles;
      }
    }

    return costOutsideCurrentFile;
  }

  private static boolean isTestElement(@NotNull PsiElement element) {
    return element instanceof PhpClass && PhpUnitUtil.isTestClass((PhpClass)element) ||
           element instanceof Method && PhpUnitUtil.isTestMethod((Method)element);
  }

  @NotNull
  static PsiElement adjustElement(@NotNull PsiElement element) {
    // acceptsElement allowed only single-field lists, so the first field is the only one.
    if (element instanceof PhpClassFieldsList) {
      return ContainerUtil.getFirstItem(((PhpClassFieldsList)element).getFields());
    }
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.CONSTANTS)) {
      // getOnlyConstant must find exactly one Constant here, otherwise requireNonNull throws.
      return Objects.requireNonNull(getOnlyConstant(element));
    }
    return element;
  }

  @Nullable
  private static PsiElement getOnlyConstant(@NotNull PsiElement element) {
    // getOnlyItem yields null for zero or several constant children, which makes acceptsElement
    // reject the statement.
    return ContainerUtil.getOnlyItem(PhpPsiUtil.getChildren(element, Constant.INSTANCEOF));
  }

  @Override
  public void handleClick(@NotNull Editor editor, @NotNull PsiElement element, @Nullable MouseEvent event) {
    // The click acts on the unwrapped declaration, matching what getHint counted.
    super.handleClick(editor, adjustElement(element), event);
  }

  @Override
  public void logClickToFUS(@NotNull PsiElement element, @NotNull String hint) {
    PhpCodeVisionUsageCollector.logReferenceHintClicked(adjustElement(element), hint);
  }

  @Override
  public @NotNull List<@NotNull CodeVisionRelativeOrdering> getRelativeOrderings() {
    // Places this hint before the provider with id "php.inheritors".
    return List.of(new CodeVisionRelativeOrdering.CodeVisionRelativeOrderingBefore("php.inheritors"));
  }

  @Override
  public @NotNull String getId() {
    return ID;
  }

  @Nullable
  static String getHintForPreview(@NotNull PsiFile file, @NotNull PsiElement element, boolean isInheritance) {
    // This applies only to files with no VirtualFile. A method named "method" in class
    // CodeVisionPreview shows 0 usages. Class CodeVisionPreview shows 1 usage, or 1 implementation
    // when isInheritance is set. Anything else returns null so the real search runs.
    if (file.getVirtualFile() == null && element instanceof PhpNamedElement) {
      final PhpNamedElement namedElement = (PhpNamedElement)element;
      if (namedElement instanceof Method && "method".equals(namedElement.getName()) &&
          ((Method)namedElement).getContainingClass() != null && "CodeVisionPreview".equals(((Method)namedElement).getContainingClass().getName())) {
        return PhpBundle.message("inlay.hints.usages.text", 0, 0);
      }
      if (namedElement instanceof PhpClass && "CodeVisionPreview".equals(namedElement.getName())) {
        return isInheritance ? PhpBundle.message("code.vision.implementations.hint", 1, 0) :
               PhpBundle.message("inlay.hints.usages.text", 1, 0);
      }
    }
    return null;
  }
}
