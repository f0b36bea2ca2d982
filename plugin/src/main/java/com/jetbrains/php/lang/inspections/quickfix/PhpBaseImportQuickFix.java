/*
 * Imports a definition for an unresolved PHP reference, with subclasses supplying the candidates,
 * popup title, import keyword, array conversion and reference rewriting. applyFix(descriptor)
 * finds the reference above the flagged element and its use-operator scope, and reports dumb mode
 * or an empty candidate set. It then applies the sole candidate, or lets the user pick one from a
 * popup. The chosen definition is applied by the three-argument applyFix, which either adds a use
 * statement or rewrites the reference inside a use list.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInsight.navigation.NavigationUtil;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.util.PsiUtilBase;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.refactoring.PhpAliasImporter;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpBaseImportQuickFix<E extends PhpNamedElement> extends PhpQuickFixBase {

  @Override
  public void applyFix(@NotNull final Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement element = descriptor.getPsiElement();

    final PhpReference classReference = getReference(element);
    if (classReference == null) {
      return;
    }

    // Checked before candidates are fetched, so a reference with no scope for use statements ends
    // the fix silently.
    final PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(classReference);
    if (scopeForUseOperator == null) {
      return;
    }

    if (DumbService.getInstance(project).isDumb()) {
      showIsInDumpModeMessage(project, element);
      return;
    }

    // An empty candidate set is reported to the user with an error message rather than ignored.
    final Collection<E> candidates = getCandidates(project, classReference);
    if (candidates.isEmpty()) {
      showErrorMessage(project, PhpBundle.message("quickfix.import.base.no.candidates"), element);
      return;
    }

    if (candidates.size() > 1) {
      // The popup needs an editor to anchor to; without one, the fix stops.
      final Editor editor = PsiUtilBase.findEditor(classReference);
      if (editor == null) {
        return;
      }

      // Unit tests cannot show a popup, so the first candidate in the collection's own order is
      // applied.
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        applyFix(project, classReference, candidates.iterator().next());
        return;
      }

      // Rows show only the presentable FQN, with no container text and icon flags of 0.
      PsiElementListCellRenderer<E> renderer = new PsiElementListCellRenderer<E>() {
        @Override
        public String getElementText(E element) {
          return PhpLangUtil.toPresentableFQN(element.getFQN());
        }

        @Nullable
        @Override
        protected String getContainerText(E element, String name) {
          return null;
        }

        @Override
        protected int getIconFlags() {
          return 0;
        }
      };

      NavigationUtil.getPsiElementPopup(toArray(candidates), renderer, getImportPopupTitle(), new PsiElementProcessor<E>() {
        @Override
        public boolean execute(@NotNull final E element) {
          // The choice is applied in a write action inside a command named after the processor's
          // class, and the processor returns false after handling the chosen element.
          CommandProcessor.getInstance().executeCommand(project, () -> ApplicationManager.getApplication().runWriteAction((Runnable)() -> applyFix(project, classReference, element)), this.getClass().getName(), this);
          return false;
        }
      }).showInBestPositionFor(editor);
    }
    else if (candidates.size() == 1) {
      applyFix(project, classReference, candidates.iterator().next());
    }
  }

  @Nullable
  /** The use statement keyword that imports what the reference names. */
  public static @NotNull PhpGroupUseElement.PhpUseKeyword getKeyword(@NotNull PhpReference reference) {
    // Function and constant references map to their own keywords; any other reference falls back
    // to CLASS.
    if (reference instanceof FunctionReference) return PhpGroupUseElement.PhpUseKeyword.FUNCTION;
    if (reference instanceof ConstantReference) return PhpGroupUseElement.PhpUseKeyword.CONSTANT;
    return PhpGroupUseElement.PhpUseKeyword.CLASS;
  }

  /**
   * Returns the flagged element's direct parent when it is a reference, and null otherwise.
   */
  public static PhpReference getReference(@NotNull PsiElement element) {
    PsiElement parent = element.getParent();
    if (!(parent instanceof PhpReference)) {
      return null;
    }
    return (PhpReference)parent;
  }

  @NotNull
  protected abstract String getImportPopupTitle();

  /**
   * Subclasses build the typed array that the popup needs, since a generic E[] cannot be created
   * in this class.
   */
  protected abstract E[] toArray(@NotNull Collection<E> candidates);

  public void applyFix(@NotNull Project project, @NotNull PhpReference classReference, @NotNull E definition) {
    // Names that are not fully qualified are rejected, and a scope for use statements is required
    // before any edit.
    final String fqn = definition.getFQN();
    if (!PhpLangUtil.isFqn(fqn)) {
      return;
    }

    final PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(classReference);
    if (scopeForUseOperator == null) {
      return;
    }

    final PhpUseList useList = PhpUseImpl.getUseList(classReference);
    if (useList == null || useList.isTraitImport()) { // Outside a use list or in a trait import just add a use statement
      importIfNeeded(scopeForUseOperator, fqn);
      return;
    }

    final PhpNamespaceReference namespaceReference = useList.getNamespaceReference();
    // Inside a use list that has no group prefix, the reference is rewritten to the full name.
    if (namespaceReference == null) {
      replaceReference(project, classReference, fqn);
      return;
    }

    final String globalName = PhpLangUtil.toFQN(namespaceReference.getFullName());
    // Inside a group use, an FQN that begins with the prefix is shortened to what follows it. An
    // FQN outside the prefix gets its own use statement, and the entry is removed from the group.
    if (fqn.startsWith(globalName)) {
      replaceReference(project, classReference, fqn.substring(globalName.length(), fqn.length()));
    }
    else {
      importIfNeeded(scopeForUseOperator, fqn);

      final PhpUse use = PhpPsiUtil.getParentByCondition(classReference, true, PhpUse.INSTANCEOF, Statement.INSTANCEOF);
      PhpCodeEditUtil.deleteUseOrUseList(use, useList);
    }
  }

  private void importIfNeeded(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn) {
    // Inserts a use statement unless alreadyImported reports the FQN under its own short name; a
    // differing alias leads to a new import.
    final String alias = PhpCodeInsightUtil.alreadyImported(scopeForUseOperator, fqn);
    if (!PhpLangUtil.equalsClassNames(alias, PhpLangUtil.toShortName(fqn))) {
      PhpAliasImporter.insertUseStatementWithKeyword(getImportKeyword(), fqn, null, scopeForUseOperator);
    }
  }

  @Nullable
  protected abstract String getImportKeyword();

  /**
   * Called with either the full FQN or the part that follows a group prefix.
   */
  protected abstract void replaceReference(@NotNull Project project, @NotNull PhpReference classReference, @NotNull String fqn);

  /**
   * The order of the returned collection decides which candidate unit tests apply.
   */
  @NotNull
  public abstract Collection<E> getCandidates(@NotNull Project project, @NotNull PhpReference classReference);
}
