/*
 * Jumps from the caret to the super declarations of the enclosing PHP method or class. For a
 * method, every member reported by the hierarchy walk is collected; for a class, its immediate
 * parents are collected. A single result is opened directly, several are offered in a popup, and
 * none does nothing. It does not start in a write action because it only reads the PSI and
 * navigates.
 */
package com.jetbrains.php.lang.actions;

import com.intellij.codeInsight.navigation.NavigationUtil;
import com.intellij.lang.LanguageCodeInsightActionHandler;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilBase;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpGotoSuperMethodHandler implements LanguageCodeInsightActionHandler {
  @Override
  public boolean isValidFor(Editor editor, PsiFile file) {
    // Always claims availability; invoke returns without effect when the caret is not inside a
    // named element.
    return true;
  }

  @Override
  public void invoke(@NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiFile file) {
    final PsiElement at = file.findElementAt(editor.getCaretModel().getOffset());
    // The nearest enclosing named element is used. A caret on a name of another kind, such as a
    // field, matches neither branch below and leaves the results empty.
    final PhpNamedElement phpNamedElement = PsiTreeUtil.getParentOfType(at, PhpNamedElement.class);
    if (phpNamedElement == null) return;

    final List<PhpNamedElement> results = new ArrayList<PhpNamedElement>(1);
    if (phpNamedElement instanceof Method) {
      PhpClassHierarchyUtils.processSuperMembers((PhpClassMember)phpNamedElement, new PhpClassHierarchyUtils.HierarchyClassMemberProcessor() {
        @Override
        public boolean process(PhpClassMember method, PhpClass subClass, PhpClass baseClass) {
          results.add(method);
          // Returning true continues the walk, so all super members are gathered, not just the
          // first.
          return true;
        }
      });
    }
    else if (phpNamedElement instanceof PhpClass) {
      results.addAll(PhpClassHierarchyUtils.getImmediateParents((PhpClass)phpNamedElement));
    }

    if (results.size() == 1) {
      ((Navigatable)results.get(0)).navigate(true);
    }
    else if (results.size() > 0) {
      final JBPopup psiElementPopup =
        NavigationUtil.getPsiElementPopup(PsiUtilBase.toPsiElementArray(results), results.get(0) instanceof Method ? "Choose super method" : "Choose super class or interface");
      psiElementPopup.showInBestPositionFor(editor);
    }
  }

  @Override
  public boolean startInWriteAction() {
    return false;
  }
}
