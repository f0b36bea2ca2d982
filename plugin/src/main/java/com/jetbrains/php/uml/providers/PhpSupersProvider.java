/*
 * Supplies the diagram's super types action for PHP classes: getElements gathers every ancestor
 * reached through superclasses and implemented interfaces into a set and returns it as an array,
 * with header text naming the class.
 */
package com.jetbrains.php.uml.providers;

import com.intellij.diagram.extras.providers.SupersProvider;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class PhpSupersProvider extends SupersProvider<PhpClass> {
  public PhpClass[] getElements(PhpClass element, Project project) {
    // A HashSet drops ancestors reached by several paths, such as an interface implemented again
    // higher up the chain; the array order is not fixed.
    Set<PhpClass> classes = new HashSet<PhpClass>();
    collectAllSupers(element, classes);
    return classes.toArray(new PhpClass[classes.size()]);
  }

  public String getHeaderName(PhpClass element, Project project) {
    return "Show super types for " + element.getName();
  }

  public Comparator getComparator() {
    return PSI_COMPARATOR;
  }

  public static void collectAllSupers(final PhpClass cls, Set<PhpClass> result) {
    if (cls == null) return;

    // The superclass and interfaces are both followed all the way up.
    PhpClass superClass = cls.getSuperClass();
    if (superClass != null) {
      result.add(superClass);
      collectAllSupers(superClass, result);
    }

    PhpClass[] implementedInterfaces = cls.getImplementedInterfaces();
    for (PhpClass impl : implementedInterfaces) {
      result.add(impl);
      collectAllSupers(impl, result);
    }
  }
}
