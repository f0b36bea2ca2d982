/*
 * Works out which PHP class a type hierarchy is built for and opens the matching browser view.
 * getTarget first needs a project. With no editor, it accepts only a selected element that is
 * itself a PhpClass. With an editor, it tries the class referenced or named at the caret, then the
 * class enclosing the caret offset. createHierarchyBrowser wraps that target, and browserActivated
 * then picks the starting view from whether the class is an interface.
 */
package com.jetbrains.php.hierarchy.type;

import com.intellij.codeInsight.TargetElementUtilBase;
import com.intellij.ide.hierarchy.HierarchyBrowser;
import com.intellij.ide.hierarchy.HierarchyProvider;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

public class PhpTypeHierarchyProvider implements HierarchyProvider {
  public PsiElement getTarget(@NotNull DataContext dataContext) {
    final Project project = PlatformDataKeys.PROJECT.getData(dataContext);
    if (project == null) return null;

    final Editor editor = PlatformDataKeys.EDITOR.getData(dataContext);
    if (editor == null) {
      final PsiElement element = LangDataKeys.PSI_ELEMENT.getData(dataContext);
      // Any other selected element gives null, so no hierarchy target is found.
      return element instanceof PhpClass ? (PhpClass)element : null;
    }

    // The editor's document must map to a PSI file, or there is nothing to search.
    final PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
    if (file == null) return null;

    // here is a tricky hook: type hierarchy will construct for the class under editor caret
    final PsiElement element = TargetElementUtilBase.findTargetElement(editor,
        TargetElementUtilBase.REFERENCED_ELEMENT_ACCEPTED | TargetElementUtilBase.ELEMENT_NAME_ACCEPTED);
    // This branch handles a caret on a class name or on a reference that resolves to a class.
    if (element instanceof PhpClass) {
      return element;
    }

    // As a fallback, a caret anywhere inside a class body still finds that class, since
    // strictStart is false and the search climbs from the leaf at the offset to its nearest
    // PhpClass ancestor.
    final int offset = editor.getCaretModel().getOffset();
    return PsiTreeUtil.findElementOfClassAtOffset(file, offset, PhpClass.class, false);
  }

  @NotNull
  public HierarchyBrowser createHierarchyBrowser(PsiElement target) {
    return new PhpTypeHierarchyBrowser(target.getProject(), target);
  }

  public void browserActivated(@NotNull HierarchyBrowser hierarchyBrowser) {
    final PhpTypeHierarchyBrowser browser = (PhpTypeHierarchyBrowser)hierarchyBrowser;
    // Interfaces open in the subtypes view, and every other class opens in the full type hierarchy
    // view.
    final String type = browser.isInterface() ? PhpSubtypesHierarchyTreeStructure.TYPE : PhpTypeHierarchyTreeStructure.TYPE;
    browser.changeView(type);
  }
}
