/*
 * Propagates a rename of a class member across its inheritance hierarchy. One callback collects
 * every member that PhpClassHierarchyUtils reports: first the members this one overrides, then the
 * members overriding each of those, then the members overriding this one. Each collected member is
 * mapped to the new name in the shared rename map.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;

import java.util.ArrayList;
import java.util.Map;

abstract public class PhpClassMemberRenameProcessor extends RenamePsiElementProcessor {
  public void prepareRenaming(final PsiElement element, final String newName, final Map<PsiElement, String> allRenames) {
    final PhpClassMember member = (PhpClassMember)element;
    final Project project = member.getProject();

    final ArrayList<PhpClassMember> list = new ArrayList<PhpClassMember>();
    final PhpClassHierarchyUtils.HierarchyClassMemberProcessor collect = new PhpClassHierarchyUtils.HierarchyClassMemberProcessor() {
      @Override
      public boolean process(PhpClassMember classMember, PhpClass subClass, PhpClass baseClass) {
        list.add(classMember);
        return true;
      }
    };
    PhpClassHierarchyUtils.processSuperMembers(member, collect);
    // Iterates over a copy because the callback keeps appending to the list; looping over the list
    // itself would throw ConcurrentModificationException.
    for (PhpClassMember curMethod : new ArrayList<PhpClassMember>(list)) {
      PhpClassHierarchyUtils.processOverridingMembers(curMethod, PhpIndex.getInstance(project), collect);
    }
    PhpClassHierarchyUtils.processOverridingMembers(member, PhpIndex.getInstance(project), collect);

    // The map is keyed by element, so a member collected more than once is renamed only once.
    for (PsiElement overridder : list) {
      allRenames.put(overridder, newName);
    }

  }

}
