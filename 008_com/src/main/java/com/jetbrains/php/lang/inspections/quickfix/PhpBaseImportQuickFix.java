/*
 * Imports a PHP named element for the reference an inspection flagged, picking the target among
 * candidates that the subclass supplies. The descriptor overload finds the reference and its
 * use-statement scope, stops in dumb mode, then fetches candidates: none gives an error, one is
 * applied at once, and several open a popup whose choice is applied in a command wrapping a write
 * action. The definition overload then either rewrites a reference that sits in a top-level use
 * statement or inserts a new use statement. Subclasses provide candidates, array conversion, popup
 * title, import keyword and the rewrite itself.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInsight.navigation.NavigationUtil;
import com.intellij.codeInspection.CommonProblemDescriptor;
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
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.refactoring.PhpAliasImporter;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpBaseImportQuickFix<E extends PhpNamedElement> extends PhpQuickFixBase {
  /**
   * Each early return leaves the file untouched; the dumb-mode check comes before getCandidates,
   * so no candidates are gathered while the IDE is in dumb mode.
   */
  public void applyFix(@NotNull final Project project, @NotNull final ProblemDescriptor descriptor) {
    final PsiElement element = descriptor.getPsiElement();
    final PhpReference classReference = getReference(element);
    if (classReference == null) return;

    final PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(classReference);
    if (scopeForUseOperator == null) return;

    if (DumbService.getInstance(project).isDumb()) {
      showIsInDumpModeMessage(project, element);
      return;
    }
    final Collection<E> candidates = getCandidates(project, classReference);

    if (candidates.isEmpty()) {
      showErrorMessage(project, PhpBundle.message("quickfix.import.base.no.candidates"), element);
      return;
    }
    else if (candidates.size() > 1) {
      // The popup needs an editor to anchor to, so with several candidates and no editor nothing
      // is done and no message is shown.
      final Editor editor = PsiUtilBase.findEditor(classReference);
      if (editor == null) return;

      // In unit test mode the first candidate in the collection's iteration order is applied
      // directly, with no popup.
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        applyFix(project, classReference, candidates.iterator().next());
        return;
      }
      // The list shows each candidate by its presentable fully qualified name, with no icon flags
      // and no container text.
      NavigationUtil.getPsiElementPopup(toArray(candidates), new PsiElementListCellRenderer<E>() {
        protected int getIconFlags() {
          return 0;
        }

        @Nullable
        protected String getContainerText(E element, final String name) {
          return null;
        }

        public String getElementText(E element) {
          return PhpLangUtil.toPresentableFQN(element.getFQN());
        }
      }, getImportPopupTitle(), new PsiElementProcessor<E>() {
        public boolean execute(@NotNull final E element) {
          // The chosen element changes PSI, so applyFix runs inside a write action, wrapped in an
          // undoable command named after this processor's class.
          CommandProcessor.getInstance().executeCommand(project, new Runnable() {
            public void run() {
              ApplicationManager.getApplication().runWriteAction(new Runnable() {
                public void run() {
                  applyFix(project, classReference, element);
                }
              });
            }
          }, getClass().getName(), this);
          return false;
        }
      }).showInBestPositionFor(editor);
    }
    else if (candidates.size() == 1) {
      applyFix(project, classReference, candidates.iterator().next());
    }
  }

  @Nullable
  public static PhpReference getReference(@NotNull PsiElement element) {
    // Only the direct parent is checked, so the flagged element must be the immediate child of the
    // reference or null comes back.
    final PsiElement parent = element.getParent();
    if (!(parent instanceof PhpReference)) return null;
    return (PhpReference)parent;
  }

  @NotNull
  protected abstract String getImportPopupTitle();

  protected abstract E[] toArray(final @NotNull Collection<E> candidates);

  /**
   * A definition whose FQN is not fully qualified is ignored. The scope is looked up again because
   * this overload can be called directly. Outside a use statement, alreadyImported reports the
   * alias under which fqn is already imported; if \A\B\Foo comes back as Foo, no statement is
   * added, while any other result inserts one.
   */
  public void applyFix(@NotNull final Project project, @NotNull final PhpReference classReference, @NotNull E definition) {
    final String fqn = definition.getFQN();
    assert fqn != null;
    if (!PhpLangUtil.isFqn(fqn)) return;
    final PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(classReference);
    if (scopeForUseOperator == null) return;
    if (isReferenceInsideUse(classReference)) {
      replaceReference(project, classReference, fqn);
    }
    else {
      final String alias = PhpCodeInsightUtil.alreadyImported(scopeForUseOperator, fqn);
      if(!PhpLangUtil.equalsClassNames(alias, PhpLangUtil.toShortName(fqn))) {
        PhpAliasImporter.insertUseStatementWithKeyword(getImportKeyword(), fqn, null, scopeForUseOperator);
      }
    }
  }

  /**
   * Passed unchanged to insertUseStatementWithKeyword, and may be null.
   */
  @Nullable
  protected abstract String getImportKeyword();

  /**
   * Called only when the reference lies in a use statement that has no enclosing class.
   */
  protected abstract void replaceReference(@NotNull Project project, @NotNull PhpReference classReference, @NotNull String fqn);

  // A use statement inside a class body is a trait use, not an import
  private static boolean isReferenceInsideUse(PhpReference classReference) {
    final PsiElement useStatement = PhpPsiUtil.getParentByCondition(classReference, PhpUse.INSTANCEOF);
    if (useStatement == null) {
      return false;
    }
    else {
      // True only when a PhpUse is an ancestor and no PhpClass encloses that use statement.
      return PhpPsiUtil.getParentByCondition(useStatement, PhpClass.INSTANCEOF) == null;
    }
  }

  @NotNull
  public abstract Collection<E> getCandidates(@NotNull Project project, @NotNull PhpReference classReference);


  /**
   * The descriptor is cast to ProblemDescriptor, so a descriptor of any other kind throws
   * ClassCastException.
   */
  public void applyFix(@NotNull Project project, @NotNull CommonProblemDescriptor descriptor) {
    applyFix(project, (ProblemDescriptor)descriptor);
  }
}
