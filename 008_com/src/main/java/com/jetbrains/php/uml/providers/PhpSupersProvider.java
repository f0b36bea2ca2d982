/*
 * Supplies the diagram's list of super types for a PHP class. getElements collects every supertype
 * through collectAllSupers into a set and returns it as an array, which the framework orders with
 * the shared PSI comparator.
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
  public PhpClass[] getElements(PhpClass op, Project project) {
    // The HashSet keeps each supertype once, even if the hierarchy walk reports it more than once.
    Set<PhpClass> supers = new HashSet<PhpClass>();
    collectAllSupers(op, supers);
    return supers.toArray(new PhpClass[supers.size()]);
  }

  @Override
  public String getHeaderName(PhpClass op, Project project) {
    return "Show super types for " + op.getName();
  }


  @Override
  public Comparator<? super PhpClass> getComparator() {
    return PSI_COMPARATOR;
  }

  public static void collectAllSupers(PhpClass cls, Set<PhpClass> result) {
    // A null class leaves the caller's set unchanged; otherwise every supertype the walk reports
    // is added to it.
    if (cls == null) return;
    PhpClassHierarchyUtils.processSuperClasses(cls, false, true, new CommonProcessors.CollectProcessor(result));
  }
}
