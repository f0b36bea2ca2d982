/*
 * Offers to add a PHP use statement for a class name written without its namespace. Candidates are
 * looked up in the project index by the reference's text. The search is limited to interfaces,
 * classes or both according to the syntax around the reference, and classes in ignored namespaces
 * are dropped. With one candidate the use statement is inserted directly; with several, a popup
 * lets the user choose, and in unit test mode the first is taken. The static applyFix changes
 * nothing unless the reference sits inside a scope that accepts use statements.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInsight.navigation.NavigationUtil;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiUtilBase;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpImportClassQuickFix implements LocalQuickFix {

  /**
   * Shared instance; the fix has no instance fields, so one object can serve every descriptor.
   */
  public static final PhpImportClassQuickFix INSTANCE = new PhpImportClassQuickFix();
  public static final String NAME = PhpBundle.message("quickfix.import.class.name");

  // Classes from these namespaces are never offered as import candidates
  public static final String[] IGNORABLE_NAMESPACES = {"\\___PHPSTORM_HELPERS\\"};

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return NAME;
  }

  @Override
  public void applyFix(@NotNull final Project project, @NotNull ProblemDescriptor descriptor) {
    final PsiElement element = descriptor.getPsiElement();
    final PsiElement parent = element.getParent();
    // The fix works on the parent of the flagged element, which must be a PhpReference; for any
    // other parent nothing changes.
    if (!(parent instanceof PhpReference)) {
      return;
    }
    final PhpReference classReference = (PhpReference)parent;
    PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(classReference);
    // Without a scope that can hold a use statement nothing could be inserted, so this check comes
    // before the index lookup and any popup.
    if (scopeForUseOperator == null) {
      return;
    }
    List<PhpClass> candidates = getCandidates(project, classReference);
    // Several matches need a user choice, and the popup needs an editor to anchor to; with no
    // editor the fix stops. Zero candidates skip both branches and change nothing.
    if (candidates.size() > 1) {
      Editor editor = PsiUtilBase.findEditor(classReference);
      if (editor == null) {
        return;
      }
      // Tests cannot answer a popup, so they take the first candidate, which is the first
      // interface found when both kinds were searched.
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        applyFix(classReference, candidates.get(0));
        return;
      }
      // The popup lists each class by its presentable fully qualified name, with no container text
      // and no icon flags.
      NavigationUtil.getPsiElementPopup(candidates.toArray(new PhpClass[candidates.size()]),
                                        new PsiElementListCellRenderer<PhpClass>() {
                                          @Override
                                          public String getElementText(PhpClass element) {
                                            return PhpLangUtil.toPresentableFQN(element.getFQN());
                                          }

                                          @Nullable
                                          @Override
                                          protected String getContainerText(PhpClass element, final String name) {
                                            return null;
                                          }

                                          @Override
                                          protected int getIconFlags() {
                                            return 0;
                                          }
                                        },
                                        PhpBundle.message("quickfix.import.class.popup.title"),
                                        new PsiElementProcessor<PhpClass>() {
                                          @Override
                                          public boolean execute(@NotNull final PhpClass phpClass) {
                                            // The chosen class is applied from the popup callback,
                                            // outside the original fix call, so the edit is
                                            // wrapped in its own command and write action.
                                            CommandProcessor.getInstance().executeCommand(project, new Runnable() {
                                              @Override
                                              public void run() {
                                                ApplicationManager.getApplication().runWriteAction(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                    applyFix(classReference, phpClass);
                                                  }
                                                });
                                              }
                                            }, getClass().getName(), this);
                                            // Returning false tells the processor to stop after
                                            // this one choice.
                                            return false;
                                          }
                                        }).showInBestPositionFor(editor);
    }
    else if (candidates.size() == 1) {
      // A single match is imported at once without asking.
      applyFix(classReference, candidates.get(0));
    }
  }

  /**
   * Inserts a use statement for phpClass into the scope found from classReference; the reference
   * text itself is not edited here. The scope is looked up again because this method is also
   * called directly, not only from the instance applyFix.
   */
  public static void applyFix(@NotNull PhpReference classReference, @NotNull PhpClass phpClass) {
    final String fqn = phpClass.getFQN();
    assert fqn != null;

    // Only names that PhpLangUtil accepts as fully qualified are imported; any other name returns
    // without an edit.
    if (!PhpLangUtil.isFqn(fqn)) {
      return;
    }

    final PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(classReference);
    if (scopeForUseOperator == null) {
      return;
    }
    PhpCodeEditUtil.insertUseStatement(fqn, scopeForUseOperator);
  }

  @NotNull
  public static List<PhpClass> getCandidates(@NotNull Project project, @NotNull PhpReference reference) {
    List<PhpClass> candidates = new ArrayList<PhpClass>();
    Options options = getImportOptions(reference);
    if (options == Options.IMPORT_INTERFACES || options == Options.IMPORT_BOTH) {
      addFilteredClasses(candidates, PhpIndex.getInstance(project).getInterfacesByName(reference.getText()));
    }
    if (options == Options.IMPORT_CLASSES || options == Options.IMPORT_BOTH) {
      addFilteredClasses(candidates, PhpIndex.getInstance(project).getClassesByName(reference.getText()));
    }
    return candidates;
  }

  /**
   * Appends each source class unless its namespace name exactly equals an entry of
   * IGNORABLE_NAMESPACES. The comparison is case-sensitive and includes the surrounding
   * backslashes. No de-duplication is done, so a class returned by both lookups would appear
   * twice.
   */
  private static void addFilteredClasses(@NotNull List<PhpClass> targetList, @NotNull Collection<PhpClass> sourceClasses) {
    for (PhpClass phpClass : sourceClasses) {
      String namespace = phpClass.getNamespaceName();
      boolean ignore = false;
      for (String ignorableNamepsace : IGNORABLE_NAMESPACES) {
        if (ignorableNamepsace.equals(namespace)) {
          ignore = true;
          break;
        }
      }
      if (!ignore) {
        targetList.add(phpClass);
      }
    }
  }

  /**
   * Chooses what to search from the element type of the reference's parent: implements lists need
   * interfaces, extends lists and new expressions need classes, and anything else, including a
   * missing parent, gets both.
   */
  @NotNull
  public static Options getImportOptions(@NotNull PhpReference classReference) {
    PsiElement target = classReference.getParent();
    IElementType targetType = target != null ? target.getNode().getElementType() : null;

    if (targetType == PhpElementTypes.IMPLEMENTS_LIST) {
      return Options.IMPORT_INTERFACES;
    }
    else if (targetType == PhpElementTypes.EXTENDS_LIST || targetType == PhpElementTypes.NEW_EXPRESSION) {
      return Options.IMPORT_CLASSES;
    }

    return Options.IMPORT_BOTH;
  }

  /**
   * Kind of declaration getCandidates searches for.
   */
  private static enum Options {
    IMPORT_INTERFACES, IMPORT_CLASSES, IMPORT_BOTH
  }
}
