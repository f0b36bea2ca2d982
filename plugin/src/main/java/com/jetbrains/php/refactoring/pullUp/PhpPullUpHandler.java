/*
 * Entry point for pull-up: the editor form walks up from the caret to the nearest class, field or
 * method and hands it to the element form. That form resolves the containing class, builds its
 * member infos, collects its super interfaces or super classes, pre-ticks the member the action
 * started on, and opens PhpPullUpDialog. The editor from the last editor call is kept in myEditor
 * and used only to place error hints.
 */
package com.jetbrains.php.refactoring.pullUp;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.lang.ElementsHandler;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.usageView.UsageViewUtil;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.PhpMemberInfoStorage;
import com.jetbrains.php.refactoring.pushDown.PhpPushDownHandler;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpPullUpHandler implements RefactoringActionHandler, ElementsHandler {

  public static final String REFACTORING_NAME = RefactoringBundle.message("pull.members.up.title");
  public static final String HELP_ID = "refactoring.pullUp";

  private static final Logger LOG = Logger.getInstance(PhpPushDownHandler.class.getName());
  private Editor myEditor;

  public void invoke(@NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiFile file, final DataContext dataContext) {
    myEditor = editor;
    int offset = editor.getCaretModel().getOffset();
    // Brings the caret into view so a hint shown there is visible.
    editor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);

    // The walk starts at the leaf token under the caret and stops at the file or at null.
    PsiElement element = file.findElementAt(offset);
    while (element != null && !(element instanceof PsiFile)) {
      if (element instanceof PhpClass || element instanceof Field || element instanceof Method) {
        invoke(project, new PsiElement[]{element}, dataContext);
        return;
      }
      // A caret on a modifier such as "private" sits in a modifier list that does not enclose the
      // member, so the walk steps to the following sibling instead of the parent.
      if (element instanceof PhpModifierList) {
        element = ((PhpModifierList)element).getNextPsiSibling();
      }
      else {
        element = element.getParent();
      }
    }
    // Reached only when no class, field or method was found above the caret.
    String refactoringErrorMessage = RefactoringBundle.message(
      "the.caret.should.be.positioned.inside.a.class.to.pull.members.from");
    refactoringErrorMessage = RefactoringBundle.getCannotRefactorMessage(refactoringErrorMessage);
    CommonRefactoringUtil.showErrorHint(project, editor, refactoringErrorMessage, REFACTORING_NAME, "members.pull.up");
  }

  public void invoke(@NotNull final Project project, @NotNull final PsiElement[] elements, final DataContext dataContext) {
    // Anything but exactly one element is ignored without a message.
    if (elements.length != 1) return;
    PsiElement element = elements[0];
    PhpClass aClass;
    if (element instanceof PhpClass) aClass = (PhpClass)element;
    else if (element instanceof Method) aClass = ((Method)element).getContainingClass();
    else if (element instanceof Field) aClass = ((Field)element).getContainingClass();
    else return;
    // Logs an error when a method or field has no containing class.
    LOG.assertTrue(aClass != null);

    final PhpMemberInfoStorage memberInfoStorage = new PhpMemberInfoStorage(aClass);
    // Stops with a hint when the class has no member infos to offer.
    if (memberInfoStorage.getClassMemberInfos(aClass).isEmpty()) {
      CommonRefactoringUtil.showErrorHint(project, myEditor, "No members to pull up found", RefactoringBundle.message("pull.members.up.title"), "members.pull.up");
      return;
    }

    final List<PhpClass> superClasses = new ArrayList<PhpClass>();
    // Adds every visited class and returns true so the hierarchy walk never stops early.
    Processor<PhpClass> processor = new Processor<PhpClass>() {
      @Override
      public boolean process(PhpClass aClass) {
        superClasses.add(aClass);
        return true;
      }
    };
    // An interface is offered its super interfaces as targets, while a class is offered its super
    // classes.
    if (aClass.isInterface()) {
      PhpClassHierarchyUtils.processSuperInterfaces(aClass, false, true, processor);
    }
    else {
      PhpClassHierarchyUtils.processSuperClasses(aClass, false, false, processor);
    }
    // With no target in the hierarchy, the refactoring stops with a hint naming the element.
    if (superClasses.isEmpty()) {
      String message;
      message = RefactoringBundle.getCannotRefactorMessage(RefactoringBundle.message("class.does.not.have.base.classes.interfaces.in.current.project", UsageViewUtil.getDescriptiveName(element)));
      CommonRefactoringUtil.showErrorHint(project, myEditor, message, RefactoringBundle.message("pull.members.up.title"), "members.pull.up");
      return;
    }

    // Pre-ticks the member info matching the element the action started on, compared by PSI
    // equivalence; the first match ends the search.
    for (final PhpMemberInfo member : memberInfoStorage.getClassMemberInfos(aClass)) {
      if (aClass.getManager().areElementsEquivalent(member.getMember(), element)) {
        member.setChecked(true);
        break;
      }
    }

    // The dialog reads its member infos from this same storage.
    final PhpPullUpDialog dialog = new PhpPullUpDialog(project, aClass, superClasses, memberInfoStorage);
    dialog.show();
  }

  public boolean isEnabledOnElements(@NotNull final PsiElement[] elements) {
    // Enabled only for a single selected class, though invoke also accepts a single method or
    // field.
    return elements.length == 1 && elements[0] instanceof PhpClass;
  }
}
