/*
 * Supplies the super-types list a diagram shows for a PHP class. getElements collects every super
 * type found through PhpClassHierarchyUtils into a set and returns it as an array, and
 * getComparator orders the entries with the shared PSI comparator.
 */
package com.jetbrains.php.uml.providers;

import com.intellij.diagram.extras.providers.SupersProvider;
import com.intellij.openapi.project.Project;
import com.intellij.util.CommonProcessors;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class PhpSupersProvider extends SupersProvider<PhpClass> {
  @Override
  public PhpClass[] getElements(PhpClass element, Project project) {
    final Set<PhpClass> result = new HashSet<PhpClass>();
    collectAllSupers(element, result);
    return result.toArray(new PhpClass[result.size()]);
  }

  @Override
  public String getHeaderName(PhpClass element, Project project) {
    return "Show super types for " + element.getName();
  }

  public Comparator<? super PhpClass> getComparator() {
    return PSI_COMPARATOR;
  }

  /**
   * A null class leaves results unchanged. Because results is a set, a super type reached by more
   * than one path is stored once.
   */
  public static void collectAllSupers(PhpClass phpClass, Set<PhpClass> results) {
    if (phpClass == null) return;

    PhpClassHierarchyUtils.processSuperClasses(phpClass, false, true, new CommonProcessors.CollectProcessor(results));

  }
}
