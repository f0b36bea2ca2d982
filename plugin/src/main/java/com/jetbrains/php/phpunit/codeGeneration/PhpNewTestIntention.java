/*
 * Intention action that offers to create a new test when the caret is on the name of a PHP class
 * that is not itself a test class, or on the name of one of that class's own methods. Invoking it
 * hands the containing file and its directory to PhpNewTestAction. The static availability check
 * and name text are public so the same rule and label can be used outside this intention.
 */
package com.jetbrains.php.phpunit.codeGeneration;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpNewTestIntention extends PsiElementBaseIntentionAction {

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    PsiFile file = element.getContainingFile();
    // A file without a parent directory, or an element without a file, makes the intention do
    // nothing.
    if (file != null && file.getParent() != null) {
      new PhpNewTestAction().invoke(project, file.getParent(), file, null, editor);
    }
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    return isNewTestActionAvailable(element);
  }

  public static boolean isNewTestActionAvailable(@NotNull PsiElement element) {
    if (element.getContainingFile() instanceof PhpFile) {
      PhpClass aClass = PhpPsiUtil.getParentOfClass(element, false, PhpClass.class);
      // Only name identifiers qualify: for example, the caret on a method name declared in the
      // class offers the action, but the caret inside that method's body does not, and inherited
      // methods are excluded because only getOwnMethods is searched.
      return aClass != null
             && !PhpUnitUtil.isTestClass(aClass)
             && (element.equals(aClass.getNameIdentifier())
                 || ContainerUtil.exists(aClass.getOwnMethods(), (Method method) -> element.equals(method.getNameIdentifier())));
    }
    return false;
  }


  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull String getFamilyName() {
    // Family name and visible text are the same bundle message.
    return getNameText();
  }

  @Override
  public @NotNull String getText() {
    return getFamilyName();
  }

  @Override
  public boolean startInWriteAction() {
    // Returning false keeps the platform from wrapping invoke in a write action.
    return false;
  }


  public static @Nls String getNameText() {
    return PhpBundle.message("actions.new.test.class.action.description");
  }

}
