/*
 * Offers a quick fix that resolves an unqualified PHP reference by importing one of the candidate
 * definitions that subclasses supply. applyFix(descriptor) takes the reference that is the parent
 * of the flagged element and gathers candidates through getAllCandidates. It then either applies
 * the only candidate at once or shows a chooser popup, whose callback applies the picked item
 * inside a write command. Candidates are ordered so that existing aliased use declarations come
 * first, followed by definitions sorted by vendor location, shared namespace depth and stub
 * placement. The final edit either rewrites the reference to an alias, adds a use statement, or
 * rewrites an entry inside a use list.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils;
import com.intellij.codeInsight.navigation.NavigationUtil;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.IPopupChooserBuilder;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.PopupChooserBuilder;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiEditorUtil;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpStormAttributesDeclarationFilter;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.library.PhpRuntimeLibraryRootsProvider;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.intentions.PhpReplaceWithAliasIntention;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpGroupUseElement.PhpUseKeyword;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.PhpNamedElementImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.refactoring.PhpAliasImporter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.swing.JScrollPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpBaseImportQuickFix<E extends PhpNamedElement> extends PhpQuickFixBase {
  /**
   * Sorts definitions outside the vendor directory ahead of vendor ones. Outside maps to -1 and
   * inside to 1, so two project definitions tie at -1 and fall through to the next comparator.
   */
  private static final Comparator<PhpNamedElement> VENDOR_COMPARATOR =
    Comparator.comparingInt((PhpNamedElement c) -> PhpStormAttributesDeclarationFilter.isInsideVendorDir(c) ? 1 : -1);
  /**
   * Elements outside stub roots all tie at 0. Among stub-root elements, those whose parent
   * namespace is the global one get -1 and sort before namespaced stubs, which get 1.
   */
  private static final Comparator<PhpNamedElement> GLOBAL_STUB_ELEMENTS_COMPARATOR =
    Comparator.comparingInt((PhpNamedElement c) -> {
      VirtualFile file = c.getContainingFile().getVirtualFile();
      if (!PhpRuntimeLibraryRootsProvider.isInStubRoots(c.getProject(), file)) return 0;
      return PhpLangUtil.isGlobalNamespaceName(PhpLangUtil.getParentQualifiedName(c.getFQN())) ? -1 : 1;
    });

  /**
   * Checks whether fix is applicable to the particular PsiElement.
   *
   * @param element PsiElement to check
   * @return true if fix is applicable, false otherwise
   */
  public boolean isApplicable(PsiElement element) {
    // The fix applies only when the flagged element sits directly inside a reference and at least
    // one candidate exists, counting both aliased imports and definitions. A reference with no
    // use-operator scope yields no candidates.
    PhpReference classReference = getReference(element);
    if (classReference == null) return false;
    return !getAllCandidates(element.getProject(), classReference).isEmpty();
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement element = descriptor.getPsiElement();
    PhpReference classReference = getReference(element);
    if (classReference == null) return;

    // Candidate lookup depends on indexes, so during dumb mode only a message is shown and nothing
    // is edited.
    if (DumbService.getInstance(project).isDumb()) {
      showIsInDumpModeMessage(project, element);
      return;
    }

    List<PhpNamedElement> allCandidates = getAllCandidates(project, classReference);
    if (allCandidates.isEmpty()) return;

    // A preview has no popup, so only the top-ranked candidate is kept, and it is applied
    // directly.
    if (IntentionPreviewUtils.isPreviewElement(element)) {
      allCandidates = Collections.singletonList(ContainerUtil.getFirstItem(allCandidates));
    }

    // Several candidates need an editor to anchor the popup; with no editor the fix does nothing.
    // Unit tests skip the popup and take the first, highest-ranked candidate.
    if (allCandidates.size() > 1) {
      Editor editor = PsiEditorUtil.findEditor(classReference);
      if (editor == null) return;
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        applyDirectly(project, classReference, allCandidates.iterator().next());
        return;
      }
      showPopup(project, classReference, allCandidates, editor);
    }
    else {
      applyDirectly(project, classReference, allCandidates.iterator().next());
    }
  }

  /**
   * Hook for subclasses to wrap direct application. By default it delegates to the three-argument
   * applyFix and adds no command or write action of its own.
   */
  protected void applyDirectly(@NotNull Project project, PhpReference classReference, PhpNamedElement candidate) {
    applyFix(project, classReference, candidate);
  }

  protected void showPopup(@NotNull Project project,
                           PhpReference classReference,
                           List<PhpNamedElement> allCandidates,
                           Editor editor) {
    // Each row shows the presentable FQN, and an aliased use declaration also shows its alias in
    // parentheses, so an import aliased Foo renders as its FQN followed by (Foo). The container
    // text is suppressed by returning null.
    PsiElementListCellRenderer<PhpNamedElement> renderer = new PsiElementListCellRenderer<>() {
      @Override
      public String getElementText(PhpNamedElement e) {
        String presentableFQN = PhpLangUtil.toPresentableFQN(e.getFQN());
        return e instanceof PhpUse ? presentableFQN + " (" + e.getName() + ")" : presentableFQN;
      }

      @Override
      @Nullable
      protected String getContainerText(PhpNamedElement element, String name) {
        return null;
      }
    };
    IPopupChooserBuilder<PhpNamedElement> builder = createClassChooserPopup(project, classReference, allCandidates, renderer);
    // Speed search is installed on the builder before createPopup is called, so typing filters the
    // candidate list.
    renderer.installSpeedSearch(builder, true);

    JBPopup popup = builder.createPopup();
    // Borders are stripped only when the builder is the concrete PopupChooserBuilder, which is the
    // type that exposes its scroll pane.
    if (builder instanceof PopupChooserBuilder) {
      JScrollPane pane = ((PopupChooserBuilder<?>)builder).getScrollPane();
      pane.setBorder(null);
      pane.setViewportBorder(null);
    }

    // Closes the popup if dumb mode begins while it is still open.
    NavigationUtil.hidePopupIfDumbModeStarts(popup, project);
    popup.showInBestPositionFor(editor);
  }

  protected IPopupChooserBuilder<PhpNamedElement> createClassChooserPopup(@NotNull Project project,
                                                                          PhpReference classReference,
                                                                          List<PhpNamedElement> allCandidates,
                                                                          PsiElementListCellRenderer<PhpNamedElement> renderer) {
    // The chooser lists candidates in the given ranked order. Selecting one invokes
    // applyFixFromPopup, which subclasses can override.
    return JBPopupFactory.getInstance().createPopupChooserBuilder(allCandidates)
      .setRenderer(renderer)
      .setFont(EditorUtil.getEditorFont())
      .withHintUpdateSupply()
      .setTitle(getImportPopupTitle())
      .setItemChosenCallback(chosen -> applyFixFromPopup(project, classReference, chosen, allCandidates));
  }

  protected void applyFixFromPopup(@NotNull Project project,
                                   PhpReference classReference,
                                   @NotNull PhpNamedElement element,
                                   List<PhpNamedElement> allCandidates) {
    // The PSI edit runs inside a write action, and wrapping it in a command named by
    // getCommandName makes the whole import one undoable step.
    CommandProcessor.getInstance().executeCommand(project, () ->
                                                    ApplicationManager.getApplication().runWriteAction(
                                                      () -> applyFix(project, classReference, element)), getCommandName(), this);
  }

  @NotNull
  private List<PhpNamedElement> getAllCandidates(@NotNull Project project, PhpReference classReference) {
    // Without a scope that can hold use statements nothing can be imported, so the reference gets
    // no candidates at all.
    PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(classReference);
    if (scopeForUseOperator == null) return Collections.emptyList();

    // getCandidates returns a plain Collection, so it is copied into a list that can be sorted in
    // place. Sorting is skipped for zero or one candidate.
    List<E> candidates = new ArrayList<>(getCandidates(project, classReference));
    if (candidates.size() > 1) {
      ContainerUtil.sort(candidates, getCandidatesComparator(scopeForUseOperator));
    }

    // Aliased imports of the same definitions are placed ahead of the definitions themselves, so
    // the first item, which previews and unit tests use, reuses an existing alias.
    Collection<PhpUse> aliasesCandidates =
      getImportedAliasesCandidates(PhpCodeInsightUtil.findScopeForUseOperator(classReference), candidates);
    List<PhpNamedElement> allCandidates = new SmartList<>();
    allCandidates.addAll(aliasesCandidates);
    allCandidates.addAll(candidates);
    return allCandidates;
  }

  /**
   * Ties on vendor location are broken by shared namespace depth, and any remaining ties by stub
   * placement.
   */
  private static Comparator<PhpNamedElement> getCandidatesComparator(PhpPsiElement scopeForUseOperator) {
    return VENDOR_COMPARATOR
      .thenComparing(getCommonNamespaceComparator(scopeForUseOperator))
      .thenComparing(GLOBAL_STUB_ELEMENTS_COMPARATOR);
  }

  private static Comparator<PhpNamedElement> getCommonNamespaceComparator(PhpPsiElement scopeForUseOperator) {
    // Reversed so that a longer shared prefix sorts first. Inside namespace App\Model, a candidate
    // in App\Model (2 shared parts) precedes one in App\Other (1) and one in Lib (0).
    return Comparator.comparingInt((PhpNamedElement c) -> countCommonNamespaceParts(c, scopeForUseOperator)).reversed();
  }

  /**
   * Counts the leading namespace segments that match exactly, stopping at the first difference or
   * at the end of the shorter list. The scope's parts are recomputed on every comparison.
   */
  private static <E extends PhpNamedElement> int countCommonNamespaceParts(E element, PhpPsiElement scope) {
    List<String> currentNamespaceParts = getNamespaceParts(scope);
    List<String> elementNamespaceParts = getNamespaceParts(element);
    int i = 0;
    while (i < Math.min(currentNamespaceParts.size(), elementNamespaceParts.size()) &&
           currentNamespaceParts.get(i).equals(elementNamespaceParts.get(i))) {
      i++;
    }
    return i;
  }

  @NotNull
  private static List<String> getNamespaceParts(PhpPsiElement scope) {
    // Splits the presentable namespace on the backslash separator into its segments.
    List<String> list = StringUtil.split(PhpLangUtil.toPresentableFQN(PhpNamedElementImpl.getNamespace(scope)), "\\");
    return list;
  }

  /**
   * @return some good name which could be used as command name
   */
  @NotNull
  @NlsContexts.Command
  protected abstract String getCommandName();

  @Nullable
  public static PhpReference getReference(@NotNull PsiElement element) {
    PsiElement parent = element.getParent();
    if (!(parent instanceof PhpReference)) return null;
    return (PhpReference) parent;
  }

  @NotNull
  @NlsContexts.PopupTitle
  protected abstract String getImportPopupTitle();

  public void applyFix(@NotNull Project project, @NotNull PhpReference referenceToImport, @NotNull PhpNamedElement definition) {
    // Preview copies are exempt from the read-only check. For a real file that cannot be made
    // writable, the fix stops here.
    if (!IntentionPreviewUtils.isPreviewElement(referenceToImport) && !CommonRefactoringUtil.checkReadOnlyStatus(referenceToImport)) return;

    // An aliased use declaration is applied by rewriting the reference to the alias name instead
    // of adding an import.
    if (definition instanceof PhpUse) {
      PhpReplaceWithAliasIntention.replaceReference(project, referenceToImport, definition.getName());
      return;
    }

    String fqn = definition.getFQN();
    // Only fully qualified names can be imported; anything else is ignored.
    if (!PhpLangUtil.isFqn(fqn)) return;

    PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(referenceToImport);
    if (scopeForUseOperator == null) return;

    // The keyword follows the reference kind, so a function call is matched against use function
    // imports.
    PhpUseKeyword useKeyword = getKeyword(referenceToImport);

    PhpUseList useList = PhpUseImpl.getUseList(referenceToImport);
    // A reference outside any use list, or in a trait's use clause, is resolved by adding a use
    // statement at the scope.
    if (useList == null || useList.isTraitImport()) {
      importIfNeeded(scopeForUseOperator, fqn, useKeyword);
    }
    else {
      PhpNamespaceReference namespaceReference = useList.getNamespaceReference();
      // Inside a use list that has no group prefix, the reference itself is rewritten to the full
      // name.
      if (namespaceReference == null) {
        replaceReference(project, referenceToImport, fqn);
      }
      else {
        String globalName = PhpLangUtil.toFQN(namespaceReference.getFullName());
        // Inside a group use whose prefix starts the FQN, only the remainder is written. With a
        // 4-character prefix and a 10-character FQN, the last 6 characters replace the reference.
        if (fqn.startsWith(globalName)) {
          replaceReference(project, referenceToImport, fqn.substring(globalName.length()));
        }
        else {
          // When the FQN lies outside the group prefix, a separate use statement is added and the
          // enclosing use entry is removed through deleteUseOrUseList.
          importIfNeeded(scopeForUseOperator, fqn, useKeyword);
          PhpUse use = PhpPsiUtil.getParentByCondition(referenceToImport, PhpUse.INSTANCEOF, Statement.INSTANCEOF);
          PhpCodeEditUtil.deleteUseOrUseList(use, useList);
        }
      }
    }
  }

  private void importIfNeeded(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn, PhpUseKeyword keyword) {
    // Skips insertion when the FQN belongs to the current namespace or is already imported under
    // its own short name. An import under a different alias still leads to a new use statement.
    String alias = PhpCodeInsightUtil.findImportedName(scopeForUseOperator, fqn, keyword);
    if (PhpCodeInsightUtil.isSameNamespace(scopeForUseOperator, fqn) ||
        PhpLangUtil.equalsClassNames(alias, PhpLangUtil.toShortName(fqn))) {
      return;
    }
    PhpAliasImporter.insertUseStatementWithKeyword(getImportKeyword(), fqn, null, scopeForUseOperator);
  }

  @Nullable
  protected abstract String getImportKeyword();

  /**
   * Receives either the full FQN or only the part that follows a group use prefix.
   */
  protected abstract void replaceReference(@NotNull Project project, @NotNull PhpReference classReference, @NotNull final String fqn);

  /**
   * When there are two or more candidates, the returned order is replaced by the ranking in
   * getAllCandidates.
   */
  @NotNull
  public abstract Collection<E> getCandidates(@NotNull Project project, @NotNull PhpReference classReference);

  @NotNull
  private Collection<PhpUse> getImportedAliasesCandidates(@Nullable PhpPsiElement scope, @NotNull Collection<E> candidates) {
    if (scope == null) return Collections.emptyList();

    // Candidate FQNs are compared case-insensitively, so a use declaration whose name differs only
    // in case still matches.
    final Set<String> candidatesFqns = CollectionFactory
      .createCaseInsensitiveStringSet(ContainerUtil.map(candidates, PhpNamedElement::getFQN));

    final Collection<PhpUse> result = new SmartList<>();
    for (PhpUseList anImport : PhpCodeInsightUtil.collectImports(scope)) {
      for (PhpUse declaration : anImport.getDeclarations()) {
        // nullize turns an empty keyword into null, so it is compared in the same form as a null
        // getImportKeyword(). Only declarations that carry an alias are collected.
        String importKeyword = StringUtil.nullize(PhpGroupUseElement.getKeyword(declaration, anImport));
        if (declaration.getAliasName() != null && candidatesFqns.contains(declaration.getFQN()) &&
            StringUtil.equalsIgnoreCase(importKeyword, getImportKeyword())) {
          result.add(declaration);
        }
      }
    }
    return result;
  }

  /**
   * Maps the reference kind to a use keyword: function references to FUNCTION, constant references
   * to CONSTANT, and every other reference, class references included, to CLASS.
   */
  public static PhpUseKeyword getKeyword(PhpReference element) {
    if (element instanceof FunctionReference) return PhpUseKeyword.FUNCTION;
    if (element instanceof ConstantReference) return PhpUseKeyword.CONSTANT;
    return PhpUseKeyword.CLASS;
  }
}
