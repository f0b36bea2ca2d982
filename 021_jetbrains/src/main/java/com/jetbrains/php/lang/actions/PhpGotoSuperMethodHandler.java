/*
 * Navigates from the caret to what the enclosing PHP element inherits from: for a method, the
 * methods it overrides or implements higher in the hierarchy; for a class, its immediate parents.
 * The nearest named element around the caret decides which case applies, and any other named
 * element does nothing. A single result is opened directly, while several are offered in a popup
 * placed at the editor.
 */
package com.jetbrains.php.lang.actions;

import com.intellij.codeInsight.navigation.NavigationUtil;
import com.intellij.lang.LanguageCodeInsightActionHandler;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilBase;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpGotoSuperMethodHandler implements LanguageCodeInsightActionHandler {
  @Override
  public boolean isValidFor(final Editor editor, final PsiFile file) {
    // The action is available everywhere; invoke simply returns when there is no named element at
    // the caret.
    return true;
  }

  @Override
  public void invoke(@NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiFile file) {

    final PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
    PhpNamedElement namedElement = PsiTreeUtil.getParentOfType(element, PhpNamedElement.class);
    if (namedElement == null) {
      return;
    }

    final List<PhpNamedElement> results = new ArrayList<PhpNamedElement>(1);

    // Only one of these two branches fills the list, so all results are of one kind and the first
    // one decides the popup title.
    if (namedElement instanceof Method) {
      PhpClassHierarchyUtils.processSuperMethods(((Method)namedElement), new PhpClassHierarchyUtils.HierarchyMethodProcessor() {
        @Override
        public boolean process(final Method method, final PhpClass subClass, final PhpClass baseClass) {
          results.add(method);
          // Returning true keeps the hierarchy walk going, so every super method found is
          // collected rather than just the first.
          return true;
        }
      }, false);
    }
    else if (namedElement instanceof PhpClass) {
      results.addAll(PhpClassHierarchyUtils.getImmediateParents((PhpClass)namedElement));
    }

    // An empty list, such as a method that overrides nothing, ends here without any navigation or
    // popup.
    if (results.size() == 1) {
      ((Navigatable)results.get(0)).navigate(true);
    }
    else if (results.size() > 0) {
      NavigationUtil.getPsiElementPopup(
      PsiUtilBase.toPsiElementArray(results),
      results.get(0) instanceof Method ? "Choose super method" : "Choose super class or interface"
      ).showInBestPositionFor(editor);
    }
  }

  @Override
  public boolean startInWriteAction() {
    // Navigation changes no code, so no write action is needed.
    return false;
  }
}
