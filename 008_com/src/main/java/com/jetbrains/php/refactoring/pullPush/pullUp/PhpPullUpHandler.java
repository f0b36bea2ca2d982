/*
 * Entry point of the Pull Members Up refactoring for a single selected element. It resolves the
 * element's enclosing class and builds a member storage for it. It stops with an editor hint if
 * the class has no movable members or no parent classes or interfaces. Otherwise it pre-checks the
 * member matching the element and opens PhpPullUpDialog with the collected parents.
 */
package com.jetbrains.php.refactoring.pullPush.pullUp;

import com.intellij.lang.findUsages.DescriptiveNameUtil;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.CommonProcessors;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.PhpMemberInfoStorage;
import com.jetbrains.php.refactoring.pullPush.PhpPullPushBaseHandler;
import com.jetbrains.php.refactoring.pullPush.pushDown.PhpPushDownHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpPullUpHandler extends PhpPullPushBaseHandler {
  public static final String REFACTORING_NAME = RefactoringBundle.message("pull.members.up.title");
  public static final String HELP_ID = "members.pull.up";
  private static final Logger LOG = Logger.getInstance(PhpPushDownHandler.class.getName());

  @Override
  public void invoke(final @NotNull Project project, @NotNull PsiElement[] elements, DataContext dataContext) {
    // Runs only for exactly one element; any other count returns without a message.
    if (elements.length != 1) return;

    PsiElement element = elements[0];
    PhpClass aClass = extractClass(element);

    LOG.assertTrue(aClass != null);

    PhpMemberInfoStorage memberInfoStorage = new PhpMemberInfoStorage(aClass);
    // Checked before collecting parents, so a class with neither members nor parents reports the
    // missing members.
    if (memberInfoStorage.getClassMemberInfos(aClass).isEmpty()) {
      CommonRefactoringUtil.showErrorHint(project, myEditor, "No members to pull up found", REFACTORING_NAME, getHelpId());
      return;
    }

    Collection<PhpClass> superClasses = collectAllParentClasses(aClass);
    if (superClasses.isEmpty()) {
      String message = RefactoringBundle.getCannotRefactorMessage(RefactoringBundle.message("class.does.not.have.base.classes.interfaces.in.current.project",
                                                                                            DescriptiveNameUtil.getDescriptiveName(aClass)));
      CommonRefactoringUtil.showErrorHint(project, myEditor, message, REFACTORING_NAME, getHelpId());
      return;
    }

    // When the refactoring is started on a member rather than the class, that member's info is
    // ticked in advance. The dialog reads its member list from this same storage. Equivalence
    // rather than identity is used to match the element, and the loop stops at the first match.
    for (PhpMemberInfo member : memberInfoStorage.getClassMemberInfos(aClass)) {
      if (aClass.getManager().areElementsEquivalent(member.getMember(), element)) {
        member.setChecked(true);
        break;
      }
    }

    final PhpPullUpDialog dialog = new PhpPullUpDialog(project, aClass, superClasses, memberInfoStorage);
    dialog.show();
  }

  /**
   * Gathers every class or interface that the hierarchy traversal passes to the collector. The
   * collector appends each one and lets the walk continue. The list keeps traversal order; the
   * dialog re-sorts it by FQN.
   */
  protected static List<PhpClass> collectAllParentClasses(@NotNull final PhpClass original) {
    final List<PhpClass> classes = new ArrayList<PhpClass>();

    Processor<PhpClass> collector = new CommonProcessors.CollectProcessor<PhpClass>(classes);
    PhpClassHierarchyUtils.processSupers(original, false, true, collector);

    return classes;
  }

  @Override
  protected String getHelpId() {
    return HELP_ID;
  }

  @Override
  protected String getRefactoringName() {
    return REFACTORING_NAME;
  }

  @Override
  protected String getErrorMessageForCaretPosition() {
    return RefactoringBundle.message("the.caret.should.be.positioned.inside.a.class.to.pull.members.from");
  }
}
