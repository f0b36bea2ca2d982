/*
 * Starts the Extract Interface refactoring for a PHP class, either from the caret in an editor or
 * from a single selected class element. Both paths meet in handleInvoke, which rejects traits,
 * read-only classes and classes without methods, then builds member infos with the public own
 * methods preselected and opens PhpExtractInterfaceDialog.
 */
package com.jetbrains.php.refactoring.extract.extractInterface;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpMemberInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExtractInterfaceHandler implements RefactoringActionHandler {
  public static final String REFACTORING_NAME = PhpBundle.message("refactoring.extract.interface.name");
  private static final String HELP_ID = "refactoring.extractInterface"; //NON-NLS

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
    // When no element lies at the caret, nothing happens and no hint is shown.
    int offset = editor.getCaretModel().getOffset();
    final PsiElement element = file.findElementAt(offset);
    if (element != null) {
      PhpClass phpClass = extractClassToMove(element);

      if (phpClass == null) {
        String message = PhpBundle.message("refactoring.extract.interface.invalid.caret.location");
        CommonRefactoringUtil.showErrorHint(project, editor, message, REFACTORING_NAME, HELP_ID);
        return;
      }

      handleInvoke(project, editor, phpClass);
    }
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull PsiElement[] elements, DataContext dataContext) {
    // Any other selection, such as several elements or a single non-class element, is ignored
    // without a hint.
    if (elements.length == 1 && elements[0] instanceof PhpClass) {
      handleInvoke(project, null, ((PhpClass)elements[0]));
    }
  }

  /**
   * The checks run in order and the first failure stops the action; the editor is null when the
   * call comes from a selection.
   */
  private static void handleInvoke(@NotNull Project project, @Nullable Editor editor, @NotNull PhpClass phpClass) {
    if (phpClass.isTrait()) {
      String message = com.jetbrains.php.PhpBundle.message("refactoring.extract.interface.invalide.extract.from.trait");
      CommonRefactoringUtil.showErrorHint(project, editor, message, REFACTORING_NAME, HELP_ID);
      return;
    }


    // A false result stops here; with the last argument true, the platform reports the read-only
    // problem itself.
    if (!CommonRefactoringUtil.checkReadOnlyStatusRecursively(project, Arrays.asList(phpClass), true)) {
      return;
    }

    Collection<Method> methods = phpClass.getMethods();
    if (methods.isEmpty()) {
      CommonRefactoringUtil.showErrorHint(project, editor, PhpBundle.message("refactoring.extract.interface.no.methods"),
                                          REFACTORING_NAME, HELP_ID);
      return;
    }

    List<PhpMemberInfo> memberInfos = collectMemberInfos(phpClass, methods);

    PhpExtractInterfaceDialog extractInterfaceDialog = new PhpExtractInterfaceDialog(project, phpClass, memberInfos);
    extractInterfaceDialog.show();
  }

  /**
   * Builds one PhpMemberInfo per method, walking from the end so the result is in reverse order. A
   * method is preselected only if it is a regular, non-magic, public method declared in phpClass
   * itself. E.g. methods [__construct, run, helper] with run public and helper private give
   * [helper unchecked, run checked, __construct with PhpMemberInfo's default flag].
   */
  public static List<PhpMemberInfo> collectMemberInfos(@NotNull PhpClass phpClass, @NotNull Collection<Method> methods) {
    List<PhpMemberInfo> memberInfos = new ArrayList<>();
    ArrayList<Method> methodsList = new ArrayList<>();
    methodsList.addAll(methods);
    for (int i = methodsList.size() - 1; i >= 0; i--) {
      Method method = methodsList.get(i);
      PhpMemberInfo memberInfo = new PhpMemberInfo(method);
      if (!PhpLangUtil.isMagicMethod(method.getNameCS()) && method.getMethodType(false) == Method.MethodType.REGULAR_METHOD) {
        PhpClass containingClass = method.getContainingClass();
        // Identity comparison: a method whose containing class is a different PSI object, such as
        // an inherited one, keeps its default checked flag.
        if (containingClass == phpClass) {
          memberInfo.setChecked(method.getAccess().isPublic());
        }
      }

      memberInfos.add(memberInfo);
    }

    return memberInfos;
  }

  @Nullable
  private static PhpClass extractClassToMove(@NotNull PsiElement element) {
    PsiElement parentElement = element.getParent();
    if (parentElement instanceof PhpClass) {
      @SuppressWarnings("ConstantConditions") PsiElement classNameIdentifier = ((PhpClass)parentElement).getNameIdentifier();
      if (classNameIdentifier != element &&
          classNameIdentifier != element.getPrevSibling() &&
          classNameIdentifier != element.getNextSibling()) {
        return null;
      }
      return (PhpClass)parentElement;
    }
    return null;
  }
}
