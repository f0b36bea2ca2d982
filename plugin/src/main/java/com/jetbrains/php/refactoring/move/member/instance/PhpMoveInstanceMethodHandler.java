/*
 * Entry point of the refactoring. It finds the method from the data context or the caret,
 * validates it, collects candidate receivers and opens the dialog. When validation fails, it
 * offers to make the method static via PhpMakeStaticHandler if that refactoring accepts the
 * method; otherwise it shows an error hint. Candidates are the method's parameters and visible
 * fields whose type names a usable class.
 */
package com.jetbrains.php.refactoring.move.member.instance;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.makeStatic.PhpMakeStaticHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class PhpMoveInstanceMethodHandler implements RefactoringActionHandler {
  /**
   * Title shared by the error hints and the make-static question.
   */
  static final String REFACTORING_NAME = RefactoringBundle.message("move.instance.method.title");

  @Override
  public void invoke(@NotNull final Project project, final Editor editor, final PsiFile file, final DataContext dataContext) {
    // An element from the context wins. Otherwise the caret's enclosing Method is used, and the
    // non-strict lookup also accepts an element that is itself a Method.
    PsiElement element = CommonDataKeys.PSI_ELEMENT.getData(dataContext);
    editor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);
    if (element == null) {
      element = PsiTreeUtil.getParentOfType(file.findElementAt(editor.getCaretModel().getOffset()), Method.class, false);
    }
    // Anything but a method trips this assertion when assertions are on.
    assert element instanceof Method;
    invoke(project, new PsiElement[]{element}, dataContext);
  }

  @Override
  public void invoke(@NotNull Project project, final PsiElement @NotNull [] elements, DataContext dataContext) {
    // Only the first element is used.
    Method method = (Method)elements[0];
    final Editor editor = CommonDataKeys.EDITOR.getData(dataContext);

    final List<PhpNamedElement> suitableVariables = new ArrayList<>();
    // Fills suitableVariables even when an error is returned.
    String error = getErrorAndCollectSuitableVariable(project, method, suitableVariables);
    if (error != null) {
      // When the method cannot be made static, that reason is shown. The condition below then
      // fails, so the move error is shown as a second hint.
      String makeStaticErrorMessage = PhpMakeStaticHandler.validateTarget(method);
      if (makeStaticErrorMessage != null) {
        CommonRefactoringUtil.showErrorHint(project, editor, makeStaticErrorMessage, REFACTORING_NAME, null);
      }

      // Yes hands the method to PhpMakeStaticHandler and returns without opening the move dialog.
      // Cancel falls through to the error hint.
      if (makeStaticErrorMessage == null &&
        Messages.showYesNoDialog(project,
          error + ". Would you like to make method '" + method.getName() + "' static and then move?",
          REFACTORING_NAME, "Make Static", "Cancel", Messages.getErrorIcon()) == Messages.YES) {
        PhpMakeStaticHandler.invoke(method);
        return;
      }

      CommonRefactoringUtil.showErrorHint(project, editor, error, REFACTORING_NAME, null);
      return;
    }

    final PhpMoveInstanceMethodDialog dialog = new PhpMoveInstanceMethodDialog(method, suitableVariables);
    dialog.show();
  }

  /**
   * @return null - when no error can be found
   */
  public static String getErrorAndCollectSuitableVariable(@NotNull Project project, final Method method,
                                                         final List<PhpNamedElement> suitableVariables) {
    // Each later check overwrites the error, so the last failing check wins. A doc method returns
    // at once, ahead of everything. After it the precedence is inheritance hierarchy, then
    // constructor or magic method, then no candidates.
    final Ref<String> error = new Ref<>();
    suitableVariables.addAll(collectSuitableVariables(method));

    if (suitableVariables.isEmpty()) {
      error.set(PhpBundle.message("refactoring.move.method.no.candidates.found"));
    }

    if (method instanceof PhpDocMethod) {
      return PhpBundle.message("refactoring.make.method.static.doc.method.is.not.supported");
    }

    if (PhpRefactoringUtil.isConstructor(method)) {
      error.set(PhpBundle.message("refactoring.move.method.cannot.move.constructor"));
    }
    else if (PhpLangUtil.isMagicMethod(method.getName())) {
      error.set(PhpBundle.message("refactoring.move.method.cannot.move.magic.method"));
    }

    // Any overriding member sets the error, and returning false stops the search after the first
    // hit. The super-member search below works the same way.
    PhpClassHierarchyUtils.processOverridingMembers(method, PhpIndex.getInstance(project), (member, subClass, baseClass) -> {
      error.set(RefactoringBundle.message("move.method.is.not.supported.when.method.is.part.of.inheritance.hierarchy"));
      return false;
    });

    PhpClassHierarchyUtils.processSuperMembers(method, (member, subClass, baseClass) -> {
      error.set(RefactoringBundle.message("move.method.is.not.supported.when.method.is.part.of.inheritance.hierarchy"));
      return false;
    });

    return error.get();
  }

  /**
   * Accepts a type with exactly one entry, or with two entries of which one is null. Null, mixed,
   * callable, primitive and object entries are dropped. A class name with one indexed class
   * survives only if that class's file is in project content; several classes survive, and none is
   * dropped. For example "\Foo|null" with one \Foo in project sources is accepted, "int" is
   * rejected, and "\Foo|\Bar" is rejected by the size test.
   */
  private static boolean isSuitableType(Project project, PhpType type) {
    if (type.getTypes().size() != 1 && !(type.getTypes().size() == 2 && type.filterNull().size() == 1)) return false;

    final List<String> stream = type.getTypes().stream().filter(e -> {
      if (PhpType.isNull(e) || PhpType.isMixedType(e)) return false;
      if (PhpType.isCallableType(e)) return false;

      final ProjectFileIndex index = ProjectRootManager.getInstance(project).getFileIndex();

      if (PhpType.isPrimitiveType(e) || PhpType.isObject(StringUtil.toLowerCase(e))) {
        return false;
      } else {
        final Collection<PhpClass> classesByFQN = PhpIndex.getInstance(project).getClassesByFQN(e);
        if (classesByFQN.size() == 1) {
          final PhpClass phpClass = classesByFQN.iterator().next();
          final VirtualFile virtualFile = phpClass.getContainingFile().getVirtualFile();
          return index.isInContent(virtualFile);
        }
        return !classesByFQN.isEmpty();
      }
    }).collect(Collectors.toList());

    return !stream.isEmpty();
  }

  /**
   * Parameters come first, then fields of the containing class. A private field is kept only when
   * declared in the method's own class. Both are then filtered by isSuitableType, and this order
   * is the one the dialog shows and preselects from.
   */
  private static List<PhpNamedElement> collectSuitableVariables(Method method) {
    List<PhpNamedElement> toReturn = new ArrayList<>(Arrays.asList(method.getParameters()));
    PhpClass containingClass = method.getContainingClass();
    if (containingClass != null) {
      toReturn.addAll(containingClass.getFields().stream()
                                     .filter(e -> !e.getModifier().isPrivate() || e.getContainingClass() == method.getContainingClass())
                                     .collect(Collectors.toList()));
    }
    toReturn = toReturn.stream().filter(e -> isSuitableType(method.getProject(), e.getType())).collect(Collectors.toList());
    return toReturn;
  }
}
