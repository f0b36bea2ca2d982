/*
 * Starts the push-down refactoring from an editor caret or from a single selected element. The
 * editor entry point walks up the PSI tree from the caret until it reaches a class, method or
 * field, then passes that element to the element entry point. That entry point finds the
 * containing class and builds its member infos. It pre-checks the member that matches the chosen
 * element and opens the selection dialog. The editor is kept in a field so the element entry point
 * can anchor its error hint.
 */
package com.jetbrains.php.refactoring.pushDown;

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
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.PhpMemberInfoStorage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPushDownHandler implements RefactoringActionHandler, ElementsHandler {
  public static final String REFACTORING_NAME = RefactoringBundle.message("push.members.down.title");
  private static final Logger LOG = Logger.getInstance(PhpPushDownHandler.class.getName());
  /**
   * Set only by the editor invoke; an earlier call's editor stays here for later element
   * invocations.
   */
  private Editor myEditor;

  @Override
  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file, DataContext dataContext) {
    myEditor = editor;
    final int offset = editor.getCaretModel().getOffset();
    editor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);
    PsiElement element = file.findElementAt(offset);
    while (element != null && !(element instanceof PsiFile)) {
      if (element instanceof PhpClass || element instanceof Field || element instanceof Method) {
        invoke(project, new PsiElement[]{element}, dataContext);
        return;
      }

      if (element instanceof PhpModifierList) {
        // A modifier list is followed by its next sibling instead of its parent, so a caret on
        // keywords such as "public" reaches the member they modify.
        element = ((PhpModifierList)element).getNextPsiSibling();
      }
      else {
        element = element.getParent();
      }
    }

    // Reached when the walk hits the file or runs out of parents without finding a class, method
    // or field.
    String refactoringErrorMessage = RefactoringBundle.getCannotRefactorMessage(
      RefactoringBundle.message("the.caret.should.be.positioned.inside.a.class.to.push.members.from"));

    CommonRefactoringUtil.showErrorHint(project, editor, refactoringErrorMessage, REFACTORING_NAME, null);
  }


  @Override
  public void invoke(@NotNull Project project, @NotNull PsiElement[] elements, DataContext dataContext) {
    // Any selection other than exactly one element is ignored silently.
    if (elements.length != 1) {
      return;
    }

    final PsiElement element = elements[0];
    final PhpClass aClass = extractClass(element);
    // The element must be a class, method or field; any other element makes extractClass return
    // null and fails this assertion.
    LOG.assertTrue(aClass != null);

    PhpMemberInfoStorage memberInfoStorage = new PhpMemberInfoStorage(aClass);
    if (memberInfoStorage.getClassMemberInfos(aClass).isEmpty()) {
      CommonRefactoringUtil
        .showErrorHint(project, myEditor, "No members to push down found", RefactoringBundle.message("push.members.down.title"),
                       "members.push.down");
      return;
    }
    // Only the first equivalent member is checked. When the element is the class itself, no member
    // matches and nothing starts checked.
    for (PhpMemberInfo info : memberInfoStorage.getClassMemberInfos(aClass)) {
      if (aClass.getManager().areElementsEquivalent(info.getMember(), element)) {
        info.setChecked(true);
        break;
      }
    }
    PhpPushDownDialog dialog = new PhpPushDownDialog(project, aClass, memberInfoStorage);
    dialog.show();
  }

  @Nullable
  public PhpClass extractClass(@NotNull PsiElement element) {
    if (element instanceof PhpClass) {
      return (PhpClass)element;
    }

    if (element instanceof Method) {
      return ((Method)element).getContainingClass();
    }

    if (element instanceof Field) {
      return ((Field)element).getContainingClass();
    }

    // Null for any other element kind, including a method or field with no containing class.
    return null;
  }

  @Override
  public boolean isEnabledOnElements(@NotNull PsiElement[] elements) {
    // Element-based invocation is offered only for a single class, even though invoke also accepts
    // a method or field.
    return elements.length == 1 && elements[0] instanceof PhpClass;
  }
}
