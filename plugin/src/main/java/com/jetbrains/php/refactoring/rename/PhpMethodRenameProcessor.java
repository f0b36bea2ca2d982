/*
 * Renames PHP methods, excluding PhpDocMethod, together with related methods in the class
 * hierarchy. A class's own constructor is redirected so the class itself is renamed.
 * prepareRenaming collects super methods, the overriders of each of them and the overriders of the
 * method into one list, and maps each to the new name. The conflict check looks only at methods
 * declared in the containing class, and a preview is always requested.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import java.util.ArrayList;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PhpMethodRenameProcessor extends RenamePsiElementProcessor {
  public boolean canProcessElement(@NotNull PsiElement element) {
    return element instanceof Method && !(element instanceof PhpDocMethod);
  }

  /**
   * When the method is, by identity, its class's own constructor, the class becomes the rename
   * target and PhpClassRenameProcessor handles it.
   */
  public PsiElement substituteElementToRename(PsiElement element, Editor editor) {
    final Method method = (Method)element;
    final PhpClass phpClass = method.getContainingClass();
    if (phpClass != null) {
    final Method c = phpClass.getOwnConstructor();
      if (c != null && c == method) {
        return phpClass;
      }
    }
    return element;
  }

  public void prepareRenaming(final PsiElement element, final String newName, final Map<PsiElement, String> allRenames) {
    final Method method = (Method)element;
    final Project p = method.getProject();
    // This list is filled by collectProcessor in every hierarchy walk below.
    final ArrayList<Method> thisClassChain = new ArrayList<Method>();
    final PhpClassHierarchyUtils.HierarchyMethodProcessor collectProcessor = new PhpClassHierarchyUtils.HierarchyMethodProcessor() {

      // Each visited method is recorded, and returning true continues the walk.
      public boolean process(Method m, PhpClass sourceClass, PhpClass baseClass) {
        thisClassChain.add(m);
        return true;
      }
    };
    PhpClassHierarchyUtils.processSuperMethods(method, collectProcessor, false);
    // The loop iterates over a copy because collectProcessor appends to thisClassChain during it.
    // Iterating the list directly would throw ConcurrentModificationException.
    for (Method m : new ArrayList<Method>(thisClassChain)) {
      PhpClassHierarchyUtils.processOverriddenMethods(m, PhpIndex.getInstance(p), collectProcessor);
    }

    // Overriders of the renamed method itself are added too, so subclasses follow the new name.
    PhpClassHierarchyUtils.processOverriddenMethods(method, PhpIndex.getInstance(p), collectProcessor);

    // A method reached by more than one walk is simply put again with the same name, leaving one
    // map entry.
    for (Method m : thisClassChain) {
      allRenames.put(m, newName);
    }
  }

  @Override
  public void findExistingNameConflicts(final PsiElement element, final String newName, final MultiMap<PsiElement, String> conflicts) {
    final PhpClass phpClass = ((Method)element).getContainingClass();
    if(phpClass == null) {
      return;
    }
    // Only methods declared in the containing class are checked. Clashes in parent or child
    // classes are not reported.
    final Method method = PhpRefactoringUtil.findOwnMethodByName(phpClass, newName);
    // The identity check stops the method from conflicting with itself when its name is unchanged.
    if(method != null && method != element) {
      conflicts.putValue(method, PhpBundle.message("conflict.method.with.same.name.already.exists"));
    }
  }

  @Override
  public boolean isToSearchForTextOccurrences(PsiElement element) {
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_METHOD;
  }

  @Override
  public boolean isToSearchInComments(PsiElement element) {
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_METHOD;
  }

  @Override
  public void setToSearchForTextOccurrences(PsiElement element, boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_METHOD = enabled;
  }

  @Override
  public void setToSearchInComments(PsiElement element, boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_METHOD = enabled;
  }

  @Override
  public boolean forcesShowPreview() {
    // The usage preview is requested for every method rename, because the rename can reach many
    // classes in the hierarchy.
    return true;
  }
}
